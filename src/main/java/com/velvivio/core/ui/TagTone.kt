package com.velvivio.core.ui

/** Tag tone variants. */
enum class TagTone { Emphasis, Outline, Neutral, Error }
