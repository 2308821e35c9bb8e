/*
 * Draws the app's labelled outlined text field, with one full composable and two shorter forms
 * that both call it. The full form sets width, spacing, shape, colours and keyboard from the
 * shared Nc tokens, so every caller gets the same look. The three-argument form and NcInput only
 * rearrange or trim parameters, and pass everything else through at its defaults.
 */
package com.velvivio.core.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * 带标签的输入框。标签画在框内（聚焦或有内容时上移），所以按标签文字能找到这个输入框。
 *
 * Some names are aliases: hint is the same as placeholder, keyboard the same as keyboardType.
 * When both are given, placeholder and keyboard win.
 */
@Composable
fun NcField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    hint: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    keyboard: KeyboardType? = null,
    suffix: String? = null,
    singleLine: Boolean = true,
    readOnly: Boolean = false,
    enabled: Boolean = true,
) {
    // Only a null placeholder falls back to hint. A non-null placeholder is used even when it is
    // blank, and then no placeholder is drawn at all, not even the hint.
    val ph = placeholder ?: hint
    // The caller's modifier comes first and fillMaxWidth and padding are appended after it. A
    // blank placeholder or suffix gives a null slot rather than an empty Text. A multi-line field
    // starts three lines tall.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth().padding(vertical = NcSpace.xs),
        enabled = enabled,
        readOnly = readOnly,
        label = { Text(label, fontSize = NcText.md) },
        placeholder = if (ph.isNullOrBlank()) null else { { Text(ph, color = NcColors.textDisabled, fontSize = NcText.base) } },
        suffix = if (suffix.isNullOrBlank()) null else { { Text(suffix, color = NcColors.textSecondary, fontSize = NcText.base) } },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard ?: keyboardType),
        shape = RoundedCornerShape(NcRadius.md),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = NcColors.primary,
            unfocusedBorderColor = NcColors.border,
            focusedLabelColor = NcColors.accentInk,
            unfocusedLabelColor = NcColors.textTertiary,
            cursorColor = NcColors.accentInk,
            focusedContainerColor = NcColors.bgCard,
            unfocusedContainerColor = NcColors.bgCard,
        ),
    )
}

/**
 * Three-argument form, also for `NcField("姓名", name) { name = it }`: the full form cannot take a
 * trailing lambda because its last parameter is not a function.
 */
@Composable
fun NcField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Naming modifier makes this call use a default argument that only the full form has. Kotlin
    // therefore resolves it to the full form. A plain three-argument call would pick this overload
    // again and recurse forever.
    NcField(label, value, onValueChange, modifier = Modifier)
}

/** 值在前的输入框写法，同 [NcField]。 */
@Composable
fun NcInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    // NcInput never passes hint or keyboard, so placeholder and keyboardType decide here. The
    // label is always forwarded, whatever its text, so it always fills NcField's label slot.
    NcField(
        label,
        value,
        onValueChange,
        modifier = modifier,
        placeholder = placeholder,
        keyboardType = keyboardType,
        singleLine = singleLine,
    )
}
