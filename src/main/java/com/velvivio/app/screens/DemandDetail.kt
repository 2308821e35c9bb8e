/*
 * Shows one cargo demand, starting from the seed item when one is passed and otherwise from a
 * loading state until the fetch finishes. Every piece of screen state is a remembered
 * MutableState, and the holders themselves are handed to top-level suspend helpers that write
 * results back into them. A when on loading, error and item picks the body. The bottom action row
 * and three dialogs are driven by role, status and boolean flags. loadDemandDetail fetches and
 * maps one item, and buildDemandUpdateBody merges the item's raw JSON with the edited fields.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem
import com.velvivio.app.data.Maps
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import kotlinx.coroutines.launch

/** 货源详情：司机抢单；货主本人可修改、取消、分享 */
@Composable
fun DemandDetailScreen(id: Long, seed: DemandItem?) {
    val state = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val demand = remember { mutableStateOf(seed) }
    // Starts true only without a seed, so a seeded screen renders the card on its first frame.
    val loading = remember { mutableStateOf(seed == null) }
    val error = remember { mutableStateOf("") }
    val me = remember { mutableStateOf<GeoPoint?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val grabbing = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val savingEdit = remember { mutableStateOf(false) }
    val editPrice = remember { mutableStateOf("") }
    val editPickup = remember { mutableStateOf("") }
    val editContact = remember { mutableStateOf("") }
    val editPhone = remember { mutableStateOf("") }
    val editRemark = remember { mutableStateOf("") }
    // Case is ignored, so "demander" also counts; the role string alone decides which buttons
    // appear.
    val isOwner = state.role.equals("DEMANDER", true)

    // Keyed on id only, so a new seed with the same id does not rerun it; the helper gets the
    // holders for demand, loading, error and me to write into.
    LaunchedEffect(id) { locateDemandDetail(seed, loading, error, state, id, demand, context, me) }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        // The share action reads the demand holder rather than a snapshot, so it sees later
        // reloads.
        NcTopBar("货源详情", onBack = { state.pop() }, actions = { DemandShareAction(isOwner, context, demand) })
        // Read once into a local so the null branch below can smart-cast it.
        val item = demand.value
        // Branch order matters: loading hides everything else, then an error hides any stale item,
        // and only a blank error with no item shows the empty view.
        when {
            loading.value -> NcLoading()
            // Retry runs on the screen scope, so it is cancelled when the screen leaves
            // composition.
            error.value.isNotBlank() -> NcErrorState(error.value) { scope.launch { reloadDemandDetail(loading, error, state, id, demand) } }
            item == null -> NcEmpty("货源不存在")
            else -> {
                // weight(1f) gives the scrolling column only the height left over, which keeps the
                // action row pinned at the bottom.
                Column(
                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(NcSpace.page),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    NcCard { with(DemandCardContent(item)) { Content() } }
                    // Null hides the distance line, either before location is known or when the
                    // item has no coordinates.
                    val km = demandDistanceKm(me.value, item)
                    // One decimal, e.g. 3.456 becomes "3.5".
                    if (km != null) Text("装车地距你 %.1f 公里".format(km), color = NcColors.accentInk, fontSize = NcText.xs)
                    NcCard { DemandGoodsInfo(item) }
                    NcCard { DemandContactInfo(item, isOwner) }
                }
                Row(Modifier.fillMaxWidth().background(NcColors.bgCard).padding(NcSpace.page), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (isOwner) {
                        // Other statuses leave the owner with an empty action row.
                        if (item.status == "PUBLISHED") {
                            NcSecondaryButton("取消货源", { confirmCancel.value = true }, Modifier.weight(1f))
                            NcPrimaryButton("修改", {
                                editPrice.value = if (item.estimatedPrice > 0) Fmt.moneyPlain(item.estimatedPrice).replace(",", "") else ""
                                editPickup.value = item.pickupTime; editContact.value = item.fromContact
                                editPhone.value = item.fromPhone; editRemark.value = item.remark
                                // Fields are refilled before the dialog opens, so each opening
                                // starts from the current item and drops earlier unsaved edits.
                                showEdit.value = true
                            }, Modifier.weight(1f))
                        }
                    } else if (state.role.equals("DRIVER", true)) {
                        // While grabbing is true the label changes and taps do not reopen the
                        // confirmation.
                        NcPrimaryButton(if (grabbing.value) "处理中…" else "立即抢单", { if (!grabbing.value) confirm.value = true }, Modifier.weight(1f))
                    }
                }
                // Each dialog exists only while its flag is true, and every dismiss path clears
                // that flag.
                if (confirm.value) AlertDialog(
                    onDismissRequest = { confirm.value = false },
                    title = { Text("确认抢单") },
                    text = { Text("${item.fromText} → ${item.toText}，抢单后请按约定时间到达装车地") },
                    confirmButton = { GrabButtonContent(scope, state, item.id, context, confirm, grabbing) },
                    dismissButton = { DemandEditDismissButton({ confirm.value = false })() },
                )
                // Built from the item of this composition; a reload that replaces demand
                // recomposes it with the new item.
                if (confirmCancel.value) AlertDialog(
                    onDismissRequest = { confirmCancel.value = false },
                    title = { Text("取消货源") },
                    text = { Text("取消后司机将无法再看到并抢单") },
                    confirmButton = { DemandDetailConfirmButton(confirmCancel, scope, state, item, context)() },
                    dismissButton = { DemandEditDismissButton({ confirmCancel.value = false })() },
                )
                // The edit holders are filled by the 修改 button just before this flag is set.
                if (showEdit.value) AlertDialog(
                    onDismissRequest = { showEdit.value = false },
                    title = { Text("修改货源") },
                    text = {
                        DemandEditFields(
                            editPrice.value, { editPrice.value = it }, editPickup.value, { editPickup.value = it },
                            editContact.value, { editContact.value = it }, editPhone.value, { editPhone.value = it },
                            editRemark.value, { editRemark.value = it },
                        )()
                    },
                    confirmButton = { DemandEditSubmitButton({
                        // The flag is set before launching, so a second tap before the coroutine
                        // runs is ignored.
                        if (!savingEdit.value) {
                            savingEdit.value = true
                            scope.launch {
                                // A blank or unparsable price becomes 0.0. The other fields are
                                // passed as holders, not values.
                                saveDemandDetailEdit(
                                    state, item, editPrice.value.toDoubleOrNull() ?: 0.0, editPickup, editContact, editPhone, editRemark,
                                    context, showEdit, loading, error, id, demand, savingEdit,
                                )
                            }
                        }
                    }, savingEdit.value)() },
                    dismissButton = { DemandEditDismissButton({ showEdit.value = false })() },
                )
            }
        }
    }
}

/** 拉取货源详情并映射为 DemandItem。 */
internal suspend fun loadDemandDetail(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    state: UserAppState,
    id: Long,
    demand: MutableState<DemandItem?>,
) {
    // Clearing error first makes the screen show the loader instead of the previous message.
    loading.value = true; error.value = ""
    // Any exception from the request or from the mapping lands in onFailure, and the message falls
    // back when it is null.
    runCatching { Maps.demand(state.repo.demandDetail(id)) }
        .onSuccess { demand.value = it }
        .onFailure { error.value = it.message ?: "加载失败" }
    // Runs after either outcome; on failure the previous demand stays in place but the error
    // branch hides it.
    loading.value = false
}

/** 修改货源的请求体：原货源字段 + 本次可改的运费、装车时间、联系人、电话、备注。 */
internal fun buildDemandUpdateBody(
    raw: JsonObject, id: Long, price: Double, pickup: String, contact: String, phone: String, remark: String,
): Map<String, Any?> =
    raw.entrySet().associate { it.key to it.value } + mapOf(
        "id" to id, "estimatedPrice" to price, "finalPrice" to price, "pickupTime" to pickup,
        "fromContact" to contact, "fromPhone" to phone, "remark" to remark,
    )
