/*
 * Renders a two-line stat (value over label, in on-primary colours) and a clickable card tile with
 * an icon above a label, plus two helpers that turn a JSON field into display text. The helpers
 * pass their key list straight to JsonX, and both composables take ready-made strings, so num or
 * money output can be given as a stat value.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcText

// Home screen pieces: the dark stat card, the quick-action tile, and the
// helpers that format numbers and money from JSON.

@Composable
internal fun NcStatDark(value: String, label: String) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(value, color = NcColors.onPrimary, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = NcColors.onPrimarySoft, fontSize = NcText.xs)
    }
}

/**
 * Keys are spread into JsonX.i as given; zero comes back as the literal "0", any other value as
 * its toString form.
 */
internal fun num(o: JsonObject, vararg keys: String): String {
    val v = JsonX.i(o, *keys)
    return if (v == 0) "0" else v.toString()
}

/**
 * The JsonX.d result goes to Fmt.money unchecked, so a missing key's output depends on those two
 * helpers.
 */
internal fun money(o: JsonObject, vararg keys: String): String =
    Fmt.money(JsonX.d(o, *keys))

@Composable
internal fun QuickAction(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Background and clickable come before padding, so the card colour and touch area both include
    // the 14 dp vertical padding.
    Column(
        modifier = modifier
            .background(NcColors.bgCard, RoundedCornerShape(NcRadius.xl))
            .clickable { onClick() }
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null contentDescription, accessibility services announce only the label text.
        Icon(icon, contentDescription = null, tint = NcColors.accentInk, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(6.dp))
        Text(label, color = NcColors.ink, fontSize = NcText.sm)
    }
}
