/*
 * Renders one vehicle card inside a column: a header row with the plate, a default tag and an
 * audit-status tag, then detail rows, then a row of action buttons. Fields are read from the JSON
 * object through JsonX, sometimes with two key names such as status and auditStatus. Editing only
 * sets the shared editing and showForm states. Set-default and unbind build launcher objects that
 * also receive the shared loading, error and list states.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.TagTone
import kotlinx.coroutines.CoroutineScope

/** 列表项单张车辆卡片的渲染内容。 */
@Composable
internal fun ColumnScope.VehicleCardContent(
    v: JsonObject,
    scope: CoroutineScope,
    state: UserAppState,
    id: Long,
    ctx: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    editing: MutableState<JsonObject?>,
    showForm: MutableState<Boolean>,
    list: MutableState<List<JsonObject>>,
) {
    // Read once and reused for the status label, its tone and the edit button text.
    val status = JsonX.s(v, "status", "auditStatus")
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            JsonX.s(v, "plateNo", "plateNumber").ifBlank { "未命名车辆" },
            fontSize = NcText.lg, fontWeight = FontWeight.SemiBold, color = NcColors.ink,
            modifier = Modifier.weight(1f),
        )
        if (JsonX.i(v, "isDefault") == 1 || JsonX.s(v, "isDefault") == "true") NcTag("默认", TagTone.Emphasis)
        Spacer(Modifier.width(6.dp))
        // Matching ignores case, so "pass" becomes "PASS" and shows as approved. Any other value,
        // blank included, falls through to pending.
        val statusLabel = when (status.uppercase()) {
            "APPROVED", "PASS", "1" -> "已通过"
            "REJECTED", "2" -> "已驳回"
            else -> "待审核"
        }
        // Only approved statuses get the Outline tone; rejected and pending share Neutral.
        val tone = when (status.uppercase()) {
            "APPROVED", "PASS", "1" -> TagTone.Outline
            else -> TagTone.Neutral
        }
        NcTag(statusLabel, tone)
    }
    Spacer(Modifier.height(8.dp))
    NcInfoRow("车型", JsonX.s(v, "vehicleType"))
    NcInfoRow("车牌颜色", JsonX.s(v, "plateColor"))
    NcInfoRow("车长", JsonX.s(v, "vehicleLength"))
    NcInfoRow("载重", JsonX.s(v, "loadCapacity"))
    // The reject-reason row appears only when the text is non-blank, and uses the error color.
    if (JsonX.s(v, "rejectReason").isNotBlank()) NcInfoRow("驳回原因", JsonX.s(v, "rejectReason"), NcColors.error)

    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Keyed on v, so the handler is rebuilt when the card is given a different vehicle object.
        val onEdit = remember(v) {
            {
                editing.value = v
                showForm.value = true
            }
        }
        // Rejected vehicles label this button as modify-and-resubmit, but it uses the same edit
        // handler.
        NcSecondaryButton(if (status.uppercase() in listOf("REJECTED", "2")) "修改重提" else "编辑", onEdit, modifier = Modifier.weight(1f), height = 38.dp, cornerRadius = NcRadius.md)
        if (JsonX.i(v, "isDefault") != 1 && JsonX.s(v, "isDefault") != "true") {
            // The remember keys leave out loading, error and list, so the launcher keeps the state
            // objects it first received.
            val onSetDefault = remember(scope, state, id, ctx) { SetDefaultVehicleLauncher(scope, state, id, ctx, loading, error, list) }
            NcSecondaryButton("设为默认", onSetDefault, modifier = Modifier.weight(1f), height = 38.dp, cornerRadius = NcRadius.md)
        }
        // Keyed like the set-default launcher, so it also keeps the loading, error and list
        // objects it first received.
        val onUnbind = remember(scope, state, id, ctx) { UnbindVehicleLauncher(scope, state, id, ctx, loading, error, list) }
        NcSecondaryButton("解绑", onUnbind, modifier = Modifier.weight(1f), height = 38.dp, cornerRadius = NcRadius.md)
    }
}
