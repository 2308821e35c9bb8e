/*
 * Draws the app's small pill labels (tags, status tags, badges and chips) and its round avatar.
 * Every pill goes through the private NcPill. Each public composable only maps its tone or variant
 * enum to a background and text colour, and sometimes to a border or radius. NcStatusTag resolves
 * a status string twice through StatusText: once for its label and once for a tone name, which
 * tagToneOf turns into a TagTone. NcAvatar shows either a remote image or an uppercased letter
 * inside the same circle.
 */
package com.velvivio.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Badge tones for [NcStatusBadge]. */
enum class NcBadgeTone { Accent, Neutral, Success, Warning, Error }

/** Chip looks for [NcChip]. */
enum class NcChipVariant { DEFAULT, SUCCESS, WARNING, DANGER }

/** 小圆角标签的底层画法：底色、字色，可选描边。 */
@Composable
private fun NcPill(
    text: String,
    bg: Color,
    fg: Color,
    modifier: Modifier = Modifier,
    borderColor: Color? = null,
    radius: Dp = NcRadius.sm,
) {
    // The same shape is used for clip, background and border, so all three follow one outline.
    val shape = RoundedCornerShape(radius)
    var m = modifier.clip(shape).background(bg, shape)
    // A border is added only when borderColor is given. It is chained after the background, so it
    // draws over the fill's edge.
    if (borderColor != null) m = m.border(1.dp, borderColor, shape)
    // The padding comes after the border in the chain, so the text sits inside the outline. With
    // maxLines = 1, long text stays on one row instead of making the pill taller.
    Box(m.padding(horizontal = 6.dp, vertical = 2.dp), contentAlignment = Alignment.Center) {
        Text(text, color = fg, fontSize = NcText.xs, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 标签，按 [TagTone] 上色。 */
@Composable
fun NcTag(text: String, tone: TagTone = TagTone.Neutral, modifier: Modifier = Modifier) {
    when (tone) {
        // Outline is the only tone with a border. It pairs the card background with accentInk for
        // both text and border.
        TagTone.Emphasis -> NcPill(text, NcColors.primary, NcColors.onPrimary, modifier)
        TagTone.Outline -> NcPill(text, NcColors.bgCard, NcColors.accentInk, modifier, borderColor = NcColors.accentInk)
        TagTone.Neutral -> NcPill(text, NcColors.bgSunken, NcColors.textSecondary, modifier)
        TagTone.Error -> NcPill(text, NcColors.errorBg, NcColors.error, modifier)
    }
}

/** 标签，字为 color，底为同色浅底。 */
@Composable
fun NcTag(text: String, color: Color, modifier: Modifier = Modifier) {
    // The background is the text colour at 12% opacity. For example, a fully opaque colour gives
    // text in that colour on a 0.12-alpha tint of it.
    NcPill(text, color.copy(alpha = 0.12f), color, modifier)
}

/** 状态 tone 名（见 [StatusText.tone]）-> [TagTone]。 */
private fun tagToneOf(name: String): TagTone = when (name) {
    "em" -> TagTone.Emphasis
    "outline" -> TagTone.Outline
    "error" -> TagTone.Error
    else -> TagTone.Neutral
}

/** 订单 / 审核状态标签：中文名来自 [StatusText.label]，颜色来自 [StatusText.tone]。 */
@Composable
fun NcStatusTag(status: String, modifier: Modifier = Modifier) {
    // Any tone name other than "em", "outline" or "error" becomes Neutral, so an unmapped status
    // still draws as a grey tag.
    NcTag(StatusText.label(status), tagToneOf(StatusText.tone(status)), modifier)
}

/** 小徽标（如「未读」）。 */
@Composable
fun NcStatusBadge(text: String, tone: NcBadgeTone = NcBadgeTone.Neutral, modifier: Modifier = Modifier) {
    // Every badge uses the pill radius, while NcTag and NcChip keep NcPill's default sm radius.
    // Warning has no token background, so it uses amber at 12% alpha in the same way as NcTag's
    // colour form.
    when (tone) {
        NcBadgeTone.Accent -> NcPill(text, NcColors.primary, NcColors.onPrimary, modifier, radius = NcRadius.pill)
        NcBadgeTone.Neutral -> NcPill(text, NcColors.bgSunken, NcColors.textSecondary, modifier, radius = NcRadius.pill)
        NcBadgeTone.Success -> NcPill(text, NcColors.primarySoft, NcColors.success, modifier, radius = NcRadius.pill)
        NcBadgeTone.Warning -> NcPill(text, NcColors.amber.copy(alpha = 0.12f), NcColors.amber, modifier, radius = NcRadius.pill)
        NcBadgeTone.Error -> NcPill(text, NcColors.errorBg, NcColors.error, modifier, radius = NcRadius.pill)
    }
}

/** 计数 / 提示徽标，品牌浅底。 */
@Composable
fun NcBadge(text: String, modifier: Modifier = Modifier) {
    // This uses the same primarySoft background as the Success badge, but with accentInk text
    // instead of the success colour.
    NcPill(text, NcColors.primarySoft, NcColors.accentInk, modifier, radius = NcRadius.pill)
}

/** 小标签（如「默认」）。 */
@Composable
fun NcChip(text: String, modifier: Modifier = Modifier, variant: NcChipVariant = NcChipVariant.DEFAULT) {
    // SUCCESS is the only variant that uses primaryTint as its background. The other three share
    // their colour pairs with the Neutral, Warning and Error badges.
    when (variant) {
        NcChipVariant.DEFAULT -> NcPill(text, NcColors.bgSunken, NcColors.textSecondary, modifier)
        NcChipVariant.SUCCESS -> NcPill(text, NcColors.primaryTint, NcColors.accentInk, modifier)
        NcChipVariant.WARNING -> NcPill(text, NcColors.amber.copy(alpha = 0.12f), NcColors.amber, modifier)
        NcChipVariant.DANGER -> NcPill(text, NcColors.errorBg, NcColors.error, modifier)
    }
}

/** 圆形头像：有 imageUrl 时显示图片，否则显示首字。 */
@Composable
fun NcAvatar(
    letter: Char,
    size: Dp = 40.dp,
    imageUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    // Both branches share this chain, so the image and the letter get the same size, circle clip
    // and primarySoft background. The background shows wherever the image leaves the circle
    // uncovered.
    val m = modifier.size(size).clip(CircleShape).background(NcColors.primarySoft)
    // A blank URL counts as no URL, so the letter is shown instead.
    if (!imageUrl.isNullOrBlank()) {
        AsyncImage(model = imageUrl, contentDescription = "头像", contentScale = ContentScale.Crop, modifier = m)
    } else {
        Box(m, contentAlignment = Alignment.Center) {
            // Letter size follows the avatar: 40.dp gives 16.sp.
            Text(letter.uppercase(), color = NcColors.accentInk, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
