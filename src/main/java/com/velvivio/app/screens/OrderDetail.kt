/*
 * Shows one order's detail screen and the helper that loads it. OrderDetailScreen holds every
 * piece of screen state in remembered MutableState objects and passes them to loadOrderDetail,
 * which fills detail, timeline, fee and review from the repository while toggling loading and
 * error. From those states the screen picks a spinner, an error view or the cards. It derives the
 * available actions from role and status, and opens each dialog through its own boolean flag. A
 * successful review submission reloads everything through the same helper, and ReviewLine draws
 * one review as five stars, optional text and a date.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.StatusText
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

/** 订单详情：路线/运费、联系人、货物、费用、进度、评价；货主确认收货，双方评价，司机录磅单。 */
@Composable
fun OrderDetailScreen(id: Long) {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf(JsonObject()) }
    val timeline = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val fee = remember { mutableStateOf(JsonObject()) }
    val review = remember { mutableStateOf(JsonObject()) }
    // Starting as true means the first frame shows the spinner rather than cards built from the
    // empty JsonObject placeholders.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val showConfirm = remember { mutableStateOf(false) }
    val showRate = remember { mutableStateOf(false) }
    val showSlip = remember { mutableStateOf(false) }
    // These sit at screen level, so closing the rating dialog keeps the chosen stars and text for
    // the next time it opens.
    val rating = remember { mutableStateOf(5) }
    val reviewText = remember { mutableStateOf("") }

    // Keyed on `id`, so the effect is cancelled and relaunched when the screen is recomposed with
    // a different order id.
    LaunchedEffect(id) { loadOrderDetailEffect(loading, error, state, id, detail, timeline, fee, review) }

    // The case-insensitive comparison lets "driver" and "DRIVER" both select the driver view.
    val isDriver = state.role.equals("DRIVER", ignoreCase = true)
    val status = JsonX.s(detail.value, "status")
    val myReview = JsonX.o(review.value, "mine")
    val peerReview = JsonX.o(review.value, "peer")
    val canConfirm = state.role.equals("DEMANDER", ignoreCase = true) && status in listOf("ARRIVED_END", "UNLOADING", "UNLOADED")
    // A positive rating in `mine` hides the button after the reload that follows a submission, so
    // the same user cannot rate twice from this screen.
    val canRate = status in listOf("PENDING_SETTLEMENT", "COMPLETED") && JsonX.i(myReview, "rating") <= 0
    val canSlip = isDriver && status in StatusText.inProgress

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("订单详情", onBack = { state.pop() })
        when {
            loading.value -> NcLoading()
            // Retry calls the loader directly on the screen scope, which clears the error before
            // fetching again.
            error.value.isNotBlank() -> NcErrorState(error.value) { scope.launch { loadOrderDetail(loading, error, state, id, detail, timeline, fee, review) } }
            else -> {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    NcCard { OrderDetailCardContent(status, detail, id, ctx, status in StatusText.inProgress, isDriver, state) }
                    NcCard { OrderContactCardContent(isDriver, JsonX.o(detail.value, "driver"), ctx, detail) }
                    NcCard { with(DetailInfoContent(detail)) { invoke() } }
                    // An empty fee object, which is also what the loader stores when the fee
                    // request fails, hides this card entirely.
                    if (fee.value.size() > 0) NcCard { FeeContent(isDriver, fee) }
                    NcCard { with(OrderDetailTimeline(timeline)) { Content() } }
                    // The card appears when either side has rated; a rating of 0 or less counts as
                    // no review.
                    if (JsonX.i(myReview, "rating") > 0 || JsonX.i(peerReview, "rating") > 0) NcCard { ReviewsContent(myReview, peerReview, isDriver) }
                }
                // The bar is composed only when at least one action applies, and each present
                // button takes an equal share of the width.
                if (canConfirm || canRate || canSlip) Row(
                    Modifier.fillMaxWidth().background(NcColors.bgCard).navigationBarsPadding().padding(NcSpace.page),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (canSlip) NcSecondaryButton("录入磅单", { showSlip.value = true }, Modifier.weight(1f), height = 46.dp)
                    if (canRate) NcSecondaryButton("评价", { showRate.value = true }, Modifier.weight(1f), height = 46.dp)
                    if (canConfirm) NcPrimaryButton("确认收货", { showConfirm.value = true }, Modifier.weight(1f), height = 46.dp)
                }
            }
        }
    }

    if (showConfirm.value) AlertDialog(
        onDismissRequest = { showConfirm.value = false },
        title = ConfirmReceiptTitle,
        text = ConfirmReceivedMessage,
        confirmButton = { OrderDetailConfirmButton(scope, state, id, ctx, showConfirm, detail, loading, error, timeline, fee, review).Content() },
        dismissButton = { TextButton(onClick = { showConfirm.value = false }, content = ThinkAgainLabel) },
    )
    if (showRate.value) AlertDialog(
        onDismissRequest = { showRate.value = false },
        title = OrdersRatingTitle,
        text = { RatingStarsContent(rating, reviewText)() },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // On failure the dialog stays open with its inputs intact, so the user can
                    // submit again; on success it closes and the whole page reloads.
                    runCatching { state.repo.submitReview(id, rating.value, reviewText.value) }
                        .onSuccess { showRate.value = false; toast(ctx, "评价已提交"); loadOrderDetail(loading, error, state, id, detail, timeline, fee, review) }
                        .onFailure { toast(ctx, it.message ?: "提交失败") }
                }
            }, content = SubmitLabel)
        },
        dismissButton = { TextButton(onClick = { showRate.value = false }, content = OrdersCancelLabel) },
    )
    // Both callbacks only close the dialog, so data shown on the page is not refreshed after a
    // slip is entered.
    if (showSlip.value) WeighingSlipDialog(id, onDismiss = { showSlip.value = false }, onSubmitted = { showSlip.value = false })
}

/** 拉订单详情；进度、费用、评价拉不到时留空，详情照常显示。 */
internal suspend fun loadOrderDetail(
    loading: MutableState<Boolean>, error: MutableState<String>, state: UserAppState, id: Long,
    detail: MutableState<JsonObject>, timeline: MutableState<List<JsonObject>>, fee: MutableState<JsonObject>, review: MutableState<JsonObject>,
) {
    // Clearing the error first is required, because the check below treats a blank error as a
    // successful detail fetch.
    loading.value = true; error.value = ""
    runCatching { state.repo.orderDetail(id) }
        .onSuccess { detail.value = it }
        .onFailure { error.value = it.message ?: "订单加载失败" }
    // The secondary requests run one after another and only when the detail loaded; each failure
    // becomes an empty value instead of an error.
    if (error.value.isBlank()) {
        timeline.value = runCatching { state.repo.orderTimeline(id) }.getOrDefault(emptyList())
        fee.value = runCatching { state.repo.orderFee(id) }.getOrDefault(JsonObject())
        review.value = runCatching { state.repo.reviewPair(id) }.getOrDefault(JsonObject())
    }
    // Reached on every path, since each request is wrapped in runCatching, so the spinner always
    // ends.
    loading.value = false
}

/** 一条评价：标题 + 星级，内容与时间。 */
@Composable
internal fun ReviewLine(label: String, rating: Int, content: String, createdAt: Long) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = NcColors.textSecondary, fontSize = NcText.sm, modifier = Modifier.weight(1f))
            // Positions up to `rating` are filled: a rating of 3 gives three filled and two hollow
            // stars, while anything above 5 fills all five and 0 or less fills none.
            Text((1..5).joinToString("") { if (it <= rating) "\u2605" else "\u2606" }, color = NcColors.accentInk, fontSize = NcText.sm)
        }
        // Blank review text is skipped, but the date line is always shown.
        if (content.isNotBlank()) Text(content, color = NcColors.ink, fontSize = NcText.base)
        Text(Fmt.date(createdAt), color = NcColors.textTertiary, fontSize = NcText.xs)
    }
}
