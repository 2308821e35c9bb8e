/*
 * Describes one offered update: version, download URL, changelog, force flag and optional
 * metadata.
 */
package com.velvivio.core.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val changelog: String,
    val force: Boolean,
    val size: Long = 0L,
    val md5: String = "",
    val publishedAt: String = "",
)
