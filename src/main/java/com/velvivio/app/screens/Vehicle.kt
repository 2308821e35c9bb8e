package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

internal val PLATE_COLORS = listOf("黄牌", "蓝牌", "绿牌", "黄绿牌")

internal val VEHICLE_TYPES = listOf("栏板车", "箱式货车", "低平板车", "高栏车")

/** 可选中的小标签，选中时用品牌绿底。 */
@Composable
internal fun Chip(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.background(if (on) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.pill))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        Text(label, color = if (on) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.sm)
    }
}

/** Loads the driver's vehicles; a failure fills error and keeps the rows already shown. */
suspend fun vehicleScreenLoad(
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    state: UserAppState,
    list: MutableState<List<JsonObject>>,
) {
    loading.value = true
    error.value = ""
    runCatching { state.repo.vehicles() }
        .onSuccess { list.value = it }
        .onFailure { error.value = it.message ?: "加载失败" }
    loading.value = false
}

/** Opens the form on v; a null v opens an empty form for a new vehicle. */
fun vehicleScreenOpenEdit(editing: MutableState<JsonObject?>, showForm: MutableState<Boolean>, v: JsonObject?) {
    editing.value = v
    showForm.value = true
}

/** 我的车辆：列表（编辑 / 设为默认 / 解绑）与绑定、修改表单。 */
@Composable
fun VehicleScreen() {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<JsonObject?>(null) }
    val showForm = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { loadVehicles(loading, error, state, list) }

    if (showForm.value) {
        VehicleForm(editing.value, onClose = { showForm.value = false }) {
            showForm.value = false
            scope.launch { reloadVehicles(loading, error, state, list) }
        }
        return
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("我的车辆", onBack = { state.pop() }) {
            Text("添加车辆", color = NcColors.accentInk, fontSize = NcText.sm,
                modifier = Modifier.clickable { vehicleScreenOpenEdit(editing, showForm, null) }.padding(horizontal = 12.dp, vertical = 8.dp))
        }
        when {
            loading.value && list.value.isEmpty() -> NcLoading()
            error.value.isNotBlank() -> NcErrorState(error.value) { scope.launch { reloadVehicles(loading, error, state, list) } }
            list.value.isEmpty() -> NcEmpty("还没有绑定车辆", actionLabel = "添加车辆", onAction = { vehicleScreenOpenEdit(editing, showForm, null) })
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val rows = list.value
                items(rows.size) { i -> VehicleItemContent(rows, scope, state, ctx, editing, showForm, loading, error, list)(this, i) }
            }
        }
    }
}

/** 绑定 / 修改车辆。v 为 null 时绑定新车，否则带 id 提交修改。 */
@Composable
private fun VehicleForm(v: JsonObject?, onClose: () -> Unit, onSaved: () -> Unit) {
    val state = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val plateNo = remember { mutableStateOf(v?.let { JsonX.s(it, "plateNo", "plateNumber") }.orEmpty()) }
    val plateColor = remember { mutableStateOf(v?.let { JsonX.s(it, "plateColor") }.orEmpty()) }
    val vehicleType = remember { mutableStateOf(v?.let { JsonX.s(it, "vehicleType") }.orEmpty()) }
    val vehicleLength = remember { mutableStateOf(v?.let { JsonX.s(it, "vehicleLength") }.orEmpty()) }
    val loadCapacity = remember { mutableStateOf(v?.let { JsonX.s(it, "loadCapacity") }.orEmpty()) }
    val saving = remember { mutableStateOf(false) }

    fun submit() {
        when {
            plateNo.value.isBlank() -> toast(ctx, "请填写车牌号")
            plateColor.value.isBlank() -> toast(ctx, "请选择车牌颜色")
            vehicleType.value.isBlank() -> toast(ctx, "请选择车型")
            else -> {
                saving.value = true
                scope.launch {
                    val body = mutableMapOf<String, Any?>(
                        "plateNo" to plateNo.value.trim(), "plateColor" to plateColor.value, "vehicleType" to vehicleType.value,
                        "vehicleLength" to vehicleLength.value.trim(), "loadCapacity" to loadCapacity.value.trim(),
                    )
                    runCatching {
                        if (v == null) state.repo.bindVehicle(body)
                        else state.repo.updateVehicle(body + ("id" to JsonX.l(v, "id")))
                    }.onSuccess { toast(ctx, "已提交，等待平台审核"); onSaved() }
                        .onFailure { toast(ctx, it.message ?: "提交失败") }
                    saving.value = false
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar(if (v == null) "绑定车辆" else "修改车辆", onBack = onClose)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NcCard { VehicleFormContent(plateNo, plateColor, vehicleType, vehicleLength, loadCapacity) }
            NcPrimaryButton("提交审核", { submit() }, Modifier.fillMaxWidth(), loading = saving.value)
        }
    }
}
