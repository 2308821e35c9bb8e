/*
 * Supplies the fixed text slots that dialogs on the intermediary, login and messages screens pass
 * into buttons, titles and bodies, each one a lambda that draws a single Material3 Text styled
 * from NcColors and NcText. IntermediaryLabels wraps the bodies held in the private
 * IntermediaryLabelBodies with composableLambdaInstance and exposes them as raw Function3 or
 * Function2 values. LoginLabels and MessagesLabels hand out plain @Composable lambdas instead.
 * Slots with a RowScope receiver fit button content, and slots without one fit titles and body
 * text. None of these objects holds mutable state, and each field is built once when its object is
 * first accessed.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText

// Bodies of these lambdas live in IntermediaryLabelBodies below.
object IntermediaryLabels {
  /**
   * composableLambdaInstance takes a key, a tracking flag and the body. With false the wrapper is
   * not tied to any composition, which suits a body that never changes. The cast exposes the
   * Composer and Int parameters, so a caller must pass the current Composer and the change flags
   * as an ordinary composable call would.
   */
  internal val cancelLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1545906438,
          false,
          IntermediaryLabelBodies.cancel,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val confirmLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1931768840,
          false,
          IntermediaryLabelBodies.confirm,
      ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Titles and body text take no RowScope, so their wrapper is cast to Function2 rather than
   * Function3. A wrong arity in the cast would fail only when the value is called.
   */
  internal val statementTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -1925178355,
          false,
          IntermediaryLabelBodies.statementTitle,
      ) as Function2<Composer, Int, Unit>

  internal val statementText: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -1732247154,
          false,
          IntermediaryLabelBodies.statementText,
      ) as Function2<Composer, Int, Unit>

  /**
   * Reading IntermediaryLabelBodies here starts that object's initialization, so every body exists
   * before its wrapper is built.
   */
  internal val loadingCloseLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -2101191429,
          false,
          IntermediaryLabelBodies.loadingClose,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val loadingTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          -915610860,
          false,
          IntermediaryLabelBodies.loadingTitle,
      ) as Function2<Composer, Int, Unit>

  internal val detailCloseLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1578455938,
          false,
          IntermediaryLabelBodies.detailClose,
      ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This field wraps a body that sets its own color, size and weight. It does not depend on the
   * button's default text style.
   */
  internal val detailLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          215124523,
          false,
          IntermediaryLabelBodies.detail,
      ) as Function3<RowScope, Composer, Int, Unit>

  internal val detailTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
          56137968,
          false,
          IntermediaryLabelBodies.detailTitle,
      ) as Function2<Composer, Int, Unit>
}

/** The bodies the IntermediaryLabels fields wrap: dialog buttons and titles of the intermediary pages. */
private object IntermediaryLabelBodies {
  /**
   * Cancel is drawn in textSecondary and confirm in accentInk, so the two buttons of one dialog
   * differ by color alone.
   */
  val cancel: @Composable RowScope.() -> Unit = { Text("\u53d6\u6d88", color = NcColors.textSecondary) }
  val confirm: @Composable RowScope.() -> Unit = { Text("\u786e\u8ba4", color = NcColors.accentInk) }
  val statementTitle: @Composable () -> Unit = { Text("\u786e\u8ba4\u5bf9\u8d26\u5355", fontWeight = FontWeight.Bold) }
  val statementText: @Composable () -> Unit = { Text("\u786e\u8ba4\u540e\u5bf9\u8d26\u5355\u8fdb\u5165\u7ed3\u7b97", color = NcColors.textSecondary) }
  /**
   * With no color given, Text uses the color from the surrounding text style or content. A close
   * button therefore matches whatever button it sits in.
   */
  val loadingClose: @Composable RowScope.() -> Unit = { Text("\u5173\u95ed") }
  val loadingTitle: @Composable () -> Unit = { Text("\u52a0\u8f7d\u4e2d\u2026", color = NcColors.ink) }
  val detailClose: @Composable RowScope.() -> Unit = { Text("\u5173\u95ed") }
  val detail: @Composable RowScope.() -> Unit = { Text("\u8be6\u60c5", color = NcColors.primary, fontSize = NcText.sm, fontWeight = FontWeight.Medium) }
  val detailTitle: @Composable () -> Unit = { Text("\u53f8\u673a\u8be6\u60c5", fontSize = NcText.lg, fontWeight = FontWeight.SemiBold) }
}

object LoginLabels {
  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("\u77e5\u9053\u4e86", color = NcColors.accentInk)
  }

  /**
   * This title is shown together with agreeFirstText. Both use the same NcText sizes as
   * oneClickUnavailableTitle and oneClickUnavailableText, so the two dialogs look alike.
   */
  internal val agreeFirstTitle: @Composable () -> Unit = {
    Text(
        text = "\u8bf7\u5148\u9605\u8bfb\u5e76\u540c\u610f\u534f\u8bae",
        fontSize = NcText.lg,
        fontWeight = FontWeight.SemiBold,
    )
  }

  internal val agreeFirstText: @Composable () -> Unit = {
    Text(
        text =
            "\u52fe\u9009\u4e0b\u65b9\u7684\u534f\u8bae\u6846\u540e\u624d\u80fd\u7ee7\u7eed\u3002\u534f\u8bae\u4e2d\u8bf4\u660e\u4e86\u6211\u4eec\u5982\u4f55\u6536\u96c6\u4e0e\u4f7f\u7528\u4f60\u7684\u624b\u673a\u53f7\u3001\u4f4d\u7f6e\u7b49\u4fe1\u606f\u3002",
        color = NcColors.textSecondary,
        fontSize = NcText.sm,
    )
  }

  internal val codeLoginLabel: @Composable RowScope.() -> Unit = {
    Text("\u7528\u9a8c\u8bc1\u7801\u767b\u5f55", color = NcColors.accentInk)
  }

  /**
   * This draws the same text and color as IntermediaryLabelBodies.cancel, but it is a separate
   * lambda. Changing one does not change the other.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("\u53d6\u6d88", color = NcColors.textSecondary)
  }

  internal val oneClickUnavailableTitle: @Composable () -> Unit = {
    Text(
        text = "\u672c\u673a\u53f7\u7801\u767b\u5f55\u6682\u672a\u5f00\u901a",
        fontSize = NcText.lg,
        fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * The body uses textSecondary at NcText.sm, a step below the NcText.lg title above it.
   */
  internal val oneClickUnavailableText: @Composable () -> Unit = {
    Text(
        text =
            "\u300c\u83b7\u53d6\u672c\u673a\u53f7\u7801\u300d\u4f9d\u8d56\u8fd0\u8425\u5546\u53f7\u7801\u8ba4\u8bc1\u670d\u52a1\uff08\u79fb\u52a8/\u8054\u901a/\u7535\u4fe1\u7f51\u5173\uff09\uff0c\u9700\u8981\u5148\u5728\u670d\u52a1\u5546\u5f00\u901a\u5e76\u914d\u7f6e\u5e94\u7528\u7b7e\u540d\u3002\u5f00\u901a\u540e\u8fd9\u91cc\u4f1a\u76f4\u63a5\u663e\u793a\u4f60\u7684\u672c\u673a\u53f7\u7801\u3002\u5f53\u524d\u8bf7\u4f7f\u7528\u77ed\u4fe1\u9a8c\u8bc1\u7801\u767b\u5f55\u3002",
        color = NcColors.textSecondary,
        fontSize = NcText.sm,
    )
  }
}

/**
 * This label uses the same literal as one in the login object. Each object still keeps its own
 * instance, so editing one text leaves the other unchanged.
 */
object MessagesLabels {
  /**
   * The receiver type and color are the same as LoginLabels.gotItLabel, so this fits the same
   * button slot.
   */
  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text("\u77e5\u9053\u4e86", color = NcColors.accentInk)
  }
}
