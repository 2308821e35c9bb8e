/*
 * Shows a modal dialog for entering a weighing slip against one order: slip type, weighing mode,
 * gross and tare weights, station, remark and one photo. Each input lives in its own remembered
 * MutableState. The delegated vars drive the UI, while the raw State objects are handed to the
 * suspend helpers pickSlipImage and submitWeighingSlip so they can read and write the values after
 * launch. Picking a photo starts an upload at once. Confirming checks the weights locally, then
 * launches the submit in a scope tied to the composition. The uploading flag disables the photo
 * box and the submitting flag disables the confirm button while that work runs.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velvivio.app.LocalApp
import com.velvivio.core.media.rememberImagePicker
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

/**
 * orderId and onSubmitted are only forwarded to submitWeighingSlip. onDismiss serves both the
 * dialog's own dismiss request and the Cancel button.
 */
@Composable
fun WeighingSlipDialog(orderId: Long, onDismiss: () -> Unit, onSubmitted: () -> Unit) {
    val appState = LocalApp.current
    val ctx = LocalContext.current
    // The scope is cancelled when the dialog leaves composition, so an upload or submit launched
    // from it is cancelled along with it.
    val scope = rememberCoroutineScope()
    // The State object and its delegated var are kept apart so the same state can be passed by
    // reference to the helpers. remember has no keys, so values survive recomposition but start
    // over each time the dialog enters composition again.
    val slipTypeState = remember { mutableStateOf("LOAD") }; var slipType by slipTypeState  // LOAD 装车单 / UNLOAD 卸车单
    val weighTypeState = remember { mutableStateOf("GROSS") }; var weighType by weighTypeState // GROSS 毛重 / TARE 皮重
    val grossState = remember { mutableStateOf("") }; var gross by grossState
    val tareState = remember { mutableStateOf("") }; var tare by tareState
    val stationState = remember { mutableStateOf("") }; var station by stationState
    val remarkState = remember { mutableStateOf("") }; var remark by remarkState
    val slipImageState = remember { mutableStateOf("") }; var slipImageUrl by slipImageState   // 磅单照片 URL
    val uploadingState = remember { mutableStateOf(false) }; var uploading by uploadingState
    // Set to true only in the confirm click handler. This dialog never clears it.
    val submittingState = remember { mutableStateOf(false) }; var submitting by submittingState
    // 选中磅单照片后即刻上传
    val pickSlip = rememberImagePicker(onPicked = { uri ->
        uploading = true
        scope.launch {
            // The upload starts as soon as a photo is picked. On failure slipImageUrl keeps its
            // previous value, so an earlier photo stays attached. uploading is cleared after
            // either outcome, which re-enables the photo box.
            pickSlipImage(ctx, uri, appState, slipImageState, uploadingState)
        }
    })
    // Confirm rejects the input with a toast when neither weight parses to above zero. For
    // example, gross "" and tare "abc" both become 0.0 and are blocked, while gross "12.5" with an
    // empty tare passes. The confirm label reads submittingState directly. Dismissing stays
    // possible during a submit.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("录入磅单") },
        text = {
            // 内容可纵向滚动
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("单据类型", color = NcColors.textSecondary, fontSize = NcText.sm)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair holds the code stored in slipType and the label shown. The chip
                    // whose code equals slipType gets the primary colours, and tapping a chip that
                    // is already selected just writes the same value again.
                    listOf("LOAD" to "装车单", "UNLOAD" to "卸车单").forEach { (v, t) ->
                        Box(
                            Modifier.background(
                                if (slipType == v) NcColors.primary else NcColors.bgSunken,
                                RoundedCornerShape(NcRadius.md)
                            ).clickable { slipType = v }.padding(horizontal = 12.dp, vertical = 7.dp)
                        ) { Text(t, color = if (slipType == v) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.sm) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("过磅方式", color = NcColors.textSecondary, fontSize = NcText.sm)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // weighType only records the chosen mode. Both weight fields below stay
                    // visible and editable whichever mode is selected.
                    listOf("GROSS" to "毛重", "TARE" to "皮重").forEach { (v, t) ->
                        Box(
                            Modifier.background(
                                if (weighType == v) NcColors.primary else NcColors.bgSunken,
                                RoundedCornerShape(NcRadius.md)
                            ).clickable { weighType = v }.padding(horizontal = 12.dp, vertical = 7.dp)
                        ) { Text(t, color = if (weighType == v) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.sm) }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Weights are held as raw strings, and this dialog parses nothing until confirm.
                NcField("毛重", gross, { gross = it }, keyboardType = KeyboardType.Decimal, suffix = "吨")
                NcField("皮重", tare, { tare = it }, keyboardType = KeyboardType.Decimal, suffix = "吨")
                // Station and remark are not checked before submit, so empty values are sent as
                // they are.
                NcField("过磅站", station, { station = it }, hint = "选填")
                NcField("备注", remark, { remark = it }, hint = "选填")
                Spacer(Modifier.height(8.dp))
                // 磅单照片：单张预览 + 选择
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The click is disabled while uploading is true, so a second pick cannot start
                    // during an upload.
                    Box(
                        Modifier.width(88.dp).height(64.dp)
                            .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.md))
                            .clickable(enabled = !uploading) { pickSlip() },
                        contentAlignment = Alignment.Center
                    ) {
                        // A photo that is already attached keeps showing while a new upload runs.
                        // The "上传中" text appears only when no photo is attached yet.
                        if (slipImageUrl.isNotBlank()) {
                            AsyncImage(model = slipImageUrl, contentDescription = "磅单照片", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            Text(if (uploading) "上传中" else "＋磅单", color = NcColors.textDisabled, fontSize = NcText.xs)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text("拍一张磅单照片，便于与货主核对重量", color = NcColors.textTertiary, fontSize = NcText.xs)
                }
            }
        },
        confirmButton = { TextButton(enabled = !submitting, onClick = {
            val g = gross.toDoubleOrNull() ?: 0.0
            val t = tare.toDoubleOrNull() ?: 0.0
            if (g <= 0.0 && t <= 0.0) { toast(ctx, "请至少填写毛重或皮重"); return@TextButton }
            submitting = true
            scope.launch {
                // An empty or unparsable weight goes as 0.0. The submitting flag is reset by
                // submitWeighingSlip after either outcome.
                submitWeighingSlip(
                    state = appState,
                    orderId = orderId,
                    gross = grossState,
                    tare = tareState,
                    slipType = slipTypeState,
                    weighType = weighTypeState,
                    station = stationState,
                    remark = remarkState,
                    imageUrl = slipImageState,
                    context = ctx,
                    onSubmitted = onSubmitted,
                    saving = submittingState
                )
            }
        }) { WeighingSlipSubmitLabel(submittingState) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", fontSize = NcText.sm) } },
        shape = RoundedCornerShape(NcRadius.xl), containerColor = NcColors.bgCard
    )
}
