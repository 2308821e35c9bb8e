/*
 * Provides shared Compose building blocks for screens: cards, form and info rows, a top bar, list
 * cells, and loading, empty, error and list-footer states. All of them draw with the NcColors,
 * NcText, NcSpace and NcRadius tokens. Several accept overloads or alias parameters, so different
 * call forms reach one layout. The three NcTopBar overloads feed NcTopBarLayout, and NcEmpty folds
 * its alias slots into one line, one label and one action. NcEmptyState forwards to NcEmpty, and
 * NcEmpty and NcErrorState draw their buttons with NcSecondaryButton.
 */
package com.velvivio.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── 容器 ───────────────────────────────────────────

/**
 * 白底圆角卡片，内容竖排。onClick 为 null 时不可点。padding=0.dp 适合放 [NcCell] 列表。
 */
@Composable
fun NcCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: Dp = NcSpace.cardPad,
    elevation: Dp = 1.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape is used for the shadow and the clip, so the shadow outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(NcRadius.card)
    // The shadow goes first so it is drawn outside the clip.
    var m = modifier.fillMaxWidth()
    // An elevation of 0 skips the shadow modifier entirely.
    if (elevation > 0.dp) m = m.shadow(elevation, shape)
    // The clip comes before the background, so the white fill has rounded corners.
    m = m.clip(shape).background(NcColors.bgCard)
    // clickable follows the clip, so the press ripple stays inside the rounded shape. A null
    // onClick adds no click handling at all.
    if (onClick != null) m = m.clickable(onClick = onClick)
    // Padding is applied last, inside the clickable area, so taps on the padding also count.
    Column(m.padding(padding), content = content)
}

/** 细分隔线。 */
@Composable
fun NcDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, thickness = 0.5.dp, color = NcColors.borderLight)
}

/** 卡片内的小节标题。 */
@Composable
fun NcSection(title: String, modifier: Modifier = Modifier) {
    // Adds only vertical padding; size and weight come from NcTextStyle.h2.
    Text(title, modifier = modifier.padding(vertical = NcSpace.xs), style = NcTextStyle.h2)
}

/** 表单行左侧的标签；content 放在标签右边。 */
@Composable
fun NcFormRow(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().padding(vertical = NcSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted children are measured last, so content keeps its own width and the label gets
        // what is left.
        Text(label, color = NcColors.textSecondary, fontSize = NcText.base, modifier = Modifier.weight(1f))
        // The default empty content gives a row with only the label.
        content()
    }
}

/** 单行文字；muted=true 用次要色。 */
@Composable
fun NcText(
    text: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
) {
    // muted changes both the colour and the font size. With the default maxLines the text wraps as
    // far as it needs, and the ellipsis applies only when a caller sets a limit.
    Text(
        text,
        modifier = modifier,
        color = if (muted) NcColors.textTertiary else NcColors.textPrimary,
        fontSize = if (muted) NcText.sm else NcText.base,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

/** 数字 + 说明，竖排居中（如「余额」）。 */
@Composable
fun NcStat(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // One line with the default overflow, so a long value is cut off, not wrapped.
        Text(value, color = NcColors.ink, fontSize = NcText.xl, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Spacer(Modifier.height(NcSpace.xxs))
        Text(label, color = NcColors.textTertiary, fontSize = NcText.xs)
    }
}

// ── 顶栏 ───────────────────────────────────────────

/**
 * 顶栏：返回箭头（onBack 不为 null 时）、标题、右侧 actions。
 *
 * Three overloads so that every call form works: a trailing lambda after just the title is the
 * back action, and a trailing lambda after onBack is the actions slot.
 */
@Composable
fun NcTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Used for a title alone, or a title with a nullable onBack or a modifier. It draws no
    // actions.
    NcTopBarLayout(title, onBack, modifier) {}
}

/** `NcTopBar("标题") { back() }` and `NcTopBar("标题", onBack)`. */
@Composable
fun NcTopBar(title: String, onBack: () -> Unit) {
    // onBack is non-null here, so the back arrow is always shown.
    NcTopBarLayout(title, onBack, Modifier) {}
}

/** With actions, given by name or as the trailing lambda. */
@Composable
fun NcTopBar(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    // onBack must be passed here, though it may be null, and actions is required.
    NcTopBarLayout(title, onBack, modifier, actions)
}

/**
 * The shared layout behind all three NcTopBar overloads.
 */
@Composable
private fun NcTopBarLayout(
    title: String,
    onBack: (() -> Unit)?,
    modifier: Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    // Full width with a fixed 52 dp height on the card background.
    Row(
        modifier.fillMaxWidth().background(NcColors.bgCard).height(52.dp).padding(horizontal = NcSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = NcColors.ink)
            }
        } else {
            // Without a back arrow, this small gap keeps the title away from the edge in place of
            // the icon button.
            Spacer(Modifier.width(NcSpace.md))
        }
        // weight(1f) gives the title the space between the back arrow and the actions, and a long
        // title is ellipsized before the actions shrink.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(horizontal = NcSpace.xs),
            color = NcColors.ink,
            fontSize = NcText.lg,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Actions sit at the trailing edge; an empty lambda draws nothing there.
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

// ── 列表行 ─────────────────────────────────────────

/**
 * 可点的设置行：左图标、标题、右侧说明、右箭头。onClick 为 null 时整行不可点；箭头只看 showArrow。
 */
@Composable
fun NcCell(
    title: String,
    sub: String? = null,
    leadingIcon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    showArrow: Boolean = true,
    modifier: Modifier = Modifier,
) {
    var m = modifier.fillMaxWidth()
    // clickable is applied before the padding, so the whole padded row responds to taps.
    if (onClick != null) m = m.clickable(onClick = onClick)
    Row(
        m.padding(horizontal = NcSpace.xl, vertical = NcSpace.xl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, tint = NcColors.accentInk, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(NcSpace.base))
        }
        // The weighted title is measured after sub and the arrow, so those keep their width and a
        // long title is ellipsized first.
        Text(title, color = NcColors.ink, fontSize = NcText.base, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A null or blank sub leaves no text and no gap on the right.
        if (!sub.isNullOrBlank()) {
            Text(sub, color = NcColors.textTertiary, fontSize = NcText.sm, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (showArrow) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = NcColors.textDisabled,
                modifier = Modifier.padding(start = NcSpace.xs).size(18.dp),
            )
        }
    }
}

/**
 * 左标签、右值的一行。值为空白时显示「—」；strong=true 加粗加大。
 */
@Composable
fun NcInfoRow(
    label: String,
    value: String?,
    valueColor: androidx.compose.ui.graphics.Color = NcColors.textPrimary,
    strong: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Top alignment keeps a wrapped value aligned with the label's first line.
    Row(modifier.fillMaxWidth().padding(vertical = NcSpace.sm), verticalAlignment = Alignment.Top) {
        // A fixed 88 dp label column makes values in stacked rows start at the same x.
        Text(label, color = NcColors.textTertiary, fontSize = NcText.md, modifier = Modifier.width(88.dp))
        // The value fills the remaining width, is right-aligned and may wrap, since no maxLines is
        // set.
        Text(
            if (value.isNullOrBlank()) "—" else value,
            color = valueColor,
            fontSize = if (strong) NcText.base else NcText.md,
            fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

// ── 状态 ───────────────────────────────────────────

/** 加载中：居中的转圈。 */
@Composable
fun NcLoading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = NcColors.primary, strokeWidth = 3.dp, modifier = Modifier.size(32.dp))
    }
}

/**
 * 空状态：一行说明，可带一个操作按钮。
 *
 * The same slots go by several names: text / title / message for the line, actionLabel / action /
 * hint for the button text, onAction / onClick for the button. The button shows only when both a label
 * and an action are given; a hint with no action is shown as a second line instead.
 */
@Composable
fun NcEmpty(
    text: String = "",
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    title: String? = null,
    message: String? = null,
    hint: String? = null,
    action: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // text wins, then title, then message, then the default. A non-null blank title still hides
    // message: title="" with message="x" gives "暂无数据".
    val line = text.ifBlank { title ?: message ?: "" }.ifBlank { "暂无数据" }
    // onAction wins over onClick when both are given.
    val onTap = onAction ?: onClick
    // hint is the last fallback, so with a tap action and no other label, hint becomes the button
    // text.
    val label = actionLabel ?: action ?: hint
    Column(
        modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = NcSpace.page),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(line, color = NcColors.textTertiary, fontSize = NcText.base, textAlign = TextAlign.Center)
        // When hint has become the button label, it is not also shown as a second line.
        if (onTap != null && !label.isNullOrBlank()) {
            Spacer(Modifier.height(NcSpace.lg))
            NcSecondaryButton(label, onTap, height = 36.dp)
        } else if (!hint.isNullOrBlank()) {
            // This runs only when no button is drawn but a hint exists.
            Spacer(Modifier.height(NcSpace.xs))
            Text(hint, color = NcColors.textDisabled, fontSize = NcText.sm, textAlign = TextAlign.Center)
        }
    }
}

/** 同 [NcEmpty]。 */
@Composable
fun NcEmptyState(
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Only the first three slots are forwarded; the alias slots keep their defaults.
    NcEmpty(text, actionLabel, onAction, modifier = modifier)
}

/** 出错：显示原因和「重试」按钮（onRetry 为 null 时不显示按钮）。 */
@Composable
fun NcErrorState(
    message: String?,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = NcSpace.page),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null or blank message shows the generic "加载失败".
        Text(
            if (message.isNullOrBlank()) "加载失败" else message,
            color = NcColors.textSecondary,
            fontSize = NcText.base,
            textAlign = TextAlign.Center,
        )
        if (onRetry != null) {
            Spacer(Modifier.height(NcSpace.lg))
            NcSecondaryButton("重试", onRetry, height = 36.dp)
        }
    }
}

/** 列表底部：加载中转圈；noMore=true 时显示「没有更多了」；否则留空。 */
@Composable
fun NcFootLoading(loading: Boolean, noMore: Boolean = false, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = NcSpace.lg), contentAlignment = Alignment.Center) {
        // loading wins over noMore, so with both true the spinner is shown.
        when {
            loading -> CircularProgressIndicator(color = NcColors.primary, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            // The 20 dp spacer matches the spinner's size, which keeps the footer height steady
            // when loading ends.
            noMore -> Text("没有更多了", color = NcColors.textDisabled, fontSize = NcText.xs)
            else -> Spacer(Modifier.height(20.dp))
        }
    }
}

/** 下拉刷新容器。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NcRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // refreshing drives the indicator. After a pull, onRefresh runs and the caller must clear
    // refreshing to hide the indicator.
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)
}
