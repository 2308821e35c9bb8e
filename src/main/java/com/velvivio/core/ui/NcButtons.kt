/*
 * Builds the app's buttons on Material 3. NcPrimaryButton draws a filled button and
 * NcSecondaryButton an outlined one; both render their label through NcButtonLabel, which puts a
 * small spinner before the text while loading. NcGhostButton draws a plain text button with no
 * spinner. NcButton and NcActionButton choose one of the three by enum value, and NcButton also
 * stretches to full width by default. PrimaryCta forwards to NcPrimaryButton. In every path,
 * loading also disables the button, so a pending action cannot be started twice.
 */
package com.velvivio.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Button looks for [NcButton]. */
enum class NcButtonVariant { Primary, Secondary, Ghost }

/** Button looks for [NcActionButton]. */
enum class NcButtonKind { Primary, Secondary, Ghost }

/** minHeight, when given, replaces the fixed height with a lower bound. */
private fun Modifier.ncButtonHeight(height: Dp, minHeight: Dp?): Modifier =
    if (minHeight != null) heightIn(min = minHeight) else height(height)

/** Spinner and label shared by the buttons. */
@Composable
private fun NcButtonLabel(text: String, loading: Boolean, color: Color) {
    // The row keeps the spinner vertically centred against the one-line label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (loading) {
            // Callers pass textDisabled here. Loading always disables the button, so the spinner
            // matches the disabled text colour.
            CircularProgressIndicator(Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
            Spacer(Modifier.width(NcSpace.md))
        }
        // No colour is set, so the text takes the button's current content colour, enabled or
        // disabled. Labels stay on one line and are cut with an ellipsis, so a larger minHeight
        // never adds lines.
        Text(text, fontSize = NcText.base, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * 主按钮（品牌绿底）。enabled=false、disabled=true、loading=true 都会让按钮不可点；loading 时文字前
 * 加一个小圈。
 */
@Composable
fun NcPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    disabled: Boolean = false,
    height: Dp = 44.dp,
    minHeight: Dp? = null,
    radius: Dp = NcRadius.md,
) {
    // All three flags must allow it: enabled=true with loading=true gives a disabled button.
    Button(
        onClick = onClick,
        modifier = modifier.ncButtonHeight(height, minHeight),
        enabled = enabled && !disabled && !loading,
        shape = RoundedCornerShape(radius),
        colors = ButtonDefaults.buttonColors(
            containerColor = NcColors.primary,
            contentColor = NcColors.onPrimary,
            disabledContainerColor = NcColors.bgSunken,
            disabledContentColor = NcColors.textDisabled,
        ),
        contentPadding = PaddingValues(horizontal = NcSpace.xxl),
    ) {
        NcButtonLabel(text, loading, NcColors.textDisabled)
    }
}

/**
 * 次按钮（白底描边）。高度可用 height / heightDp / minHeight，圆角可用 radius / shape /
 * cornerRadius，后给出的名字只是别名。
 */
@Composable
fun NcSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    disabled: Boolean = false,
    height: Dp = 40.dp,
    heightDp: Dp? = null,
    minHeight: Dp? = null,
    radius: Dp? = null,
    shape: Dp? = null,
    cornerRadius: Dp? = null,
) {
    // Computed once and used for both clickability and the border colour, so the lighter border
    // always goes with the disabled state.
    val on = enabled && !disabled && !loading
    // heightDp, when given, wins over height. The corner radius uses radius, then shape, then
    // cornerRadius, then NcRadius.md: shape=8.dp with cornerRadius=12.dp gives 8 dp.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.ncButtonHeight(heightDp ?: height, minHeight),
        enabled = on,
        shape = RoundedCornerShape(radius ?: shape ?: cornerRadius ?: NcRadius.md),
        border = BorderStroke(1.dp, if (on) NcColors.border else NcColors.borderLight),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = NcColors.bgCard,
            contentColor = NcColors.ink,
            disabledContainerColor = NcColors.bgCard,
            disabledContentColor = NcColors.textDisabled,
        ),
        contentPadding = PaddingValues(horizontal = NcSpace.lg),
    ) {
        NcButtonLabel(text, loading, NcColors.textDisabled)
    }
}

/** 文字按钮，无底无边。 */
@Composable
private fun NcGhostButton(text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean) {
    // The height is fixed at 40 dp with no minHeight option, and no spinner is drawn.
    TextButton(onClick = onClick, modifier = modifier.height(40.dp), enabled = enabled) {
        // The colour is chosen from enabled directly instead of from the button's disabled
        // colours.
        Text(text, color = if (enabled) NcColors.accentInk else NcColors.textDisabled, fontSize = NcText.base, fontWeight = FontWeight.Medium)
    }
}

/** 通用按钮；full=true 时占满宽度。 */
@Composable
fun NcButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: NcButtonVariant = NcButtonVariant.Primary,
    full: Boolean = true,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // full defaults to true, so the button fills its parent's width unless the caller passes
    // false.
    val m = if (full) modifier.fillMaxWidth() else modifier
    // Height and radius are not passed on, so the defaults apply: 44 dp primary, 40 dp secondary,
    // 40 dp ghost.
    when (variant) {
        NcButtonVariant.Primary -> NcPrimaryButton(text, onClick, m, enabled = enabled, loading = loading)
        NcButtonVariant.Secondary -> NcSecondaryButton(text, onClick, m, enabled = enabled, loading = loading)
        // The ghost button has no loading look, so loading is applied only by disabling it.
        NcButtonVariant.Ghost -> NcGhostButton(text, onClick, m, enabled && !loading)
    }
}

/** 按 [kind] 选主 / 次 / 文字按钮。 */
@Composable
fun NcActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: NcButtonKind = NcButtonKind.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Same choice as NcButton but without fillMaxWidth, so the width comes from modifier or from
    // the content.
    when (kind) {
        NcButtonKind.Primary -> NcPrimaryButton(text, onClick, modifier, enabled = enabled, loading = loading)
        NcButtonKind.Secondary -> NcSecondaryButton(text, onClick, modifier, enabled = enabled, loading = loading)
        NcButtonKind.Ghost -> NcGhostButton(text, onClick, modifier, enabled && !loading)
    }
}

/** 表单 / 弹窗底部的主操作，同 [NcPrimaryButton]。 */
@Composable
fun PrimaryCta(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Keeps NcPrimaryButton's default 44 dp height and radius, and its width comes only from
    // modifier.
    NcPrimaryButton(text, onClick, modifier, enabled = enabled, loading = loading)
}
