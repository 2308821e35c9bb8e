/*
 * Shows both sides' reviews as ReviewLine entries built from their rating, content and createdAt
 * fields. A review whose rating is not above zero counts as absent and is skipped.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcTextStyle

/** 双向评价回显。 */
@Composable
fun ColumnScope.ReviewsContent(
    myReview: JsonObject,
    peerReview: JsonObject,
    isDriver: Boolean,
) {
    Text("本次评价", style = NcTextStyle.h2)
    Spacer(Modifier.height(8.dp))
    if (JsonX.i(myReview, "rating") > 0) {
        ReviewLine(
            "我的评价",
            JsonX.i(myReview, "rating"),
            JsonX.s(myReview, "content"),
            JsonX.l(myReview, "createdAt"),
        )
    }
    if (JsonX.i(peerReview, "rating") > 0) {
        // The gap is added only when the viewer's own review is drawn above it, so a lone peer
        // review sits directly under the heading.
        if (JsonX.i(myReview, "rating") > 0) Spacer(Modifier.height(8.dp))
        // The label names the other party: the cargo owner when the viewer is the driver,
        // otherwise the driver.
        ReviewLine(
            if (isDriver) "货主对我的评价" else "司机对我的评价",
            JsonX.i(peerReview, "rating"),
            JsonX.s(peerReview, "content"),
            JsonX.l(peerReview, "createdAt"),
        )
    }
}
