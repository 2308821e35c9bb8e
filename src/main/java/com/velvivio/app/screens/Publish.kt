/*
 * Collects a shipper's load listing and sends it off. PublishScreen keeps every form value in
 * remembered state objects and hands those same objects to the loading, unloading, cargo, freight
 * and photo cards, which read and write them directly. Location lookups, photo uploads and the
 * final submit each run in the screen's coroutine scope. Each one sets its busy flag before
 * launching, so the UI shows it at once. locatePublishTo is the unloading-side lookup: it records
 * the coordinates or shows a failure toast, then clears the shared locating marker in both cases.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvivio.app.LocalApp
import com.velvivio.core.geo.locateOnce
import com.velvivio.core.media.rememberImagePicker
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

/** 货主发布货源：装车 / 卸车信息、货物、运费测算、照片，提交后返回 */
@Composable
fun PublishScreen() {
    val state = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fromProvince = remember { mutableStateOf("") }
    val fromCity = remember { mutableStateOf("") }
    val fromDistrict = remember { mutableStateOf("") }
    val fromAddress = remember { mutableStateOf("") }
    val fromContact = remember { mutableStateOf("") }
    val fromPhone = remember { mutableStateOf("") }
    val toProvince = remember { mutableStateOf("") }
    val toCity = remember { mutableStateOf("") }
    val toDistrict = remember { mutableStateOf("") }
    val toAddress = remember { mutableStateOf("") }
    val toContact = remember { mutableStateOf("") }
    val toPhone = remember { mutableStateOf("") }
    val cattleType = remember { mutableStateOf("") }
    val cattleCount = remember { mutableStateOf("") }
    val cattleWeight = remember { mutableStateOf("") }
    val vehicleType = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val pickupTime = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    // Coordinates start at 0.0, and the address cards treat a latitude of 0.0 as not recorded, so
    // an untouched pair shows the no-coordinate hint.
    val fromLat = remember { mutableStateOf(0.0) }
    val fromLng = remember { mutableStateOf(0.0) }
    val toLat = remember { mutableStateOf(0.0) }
    val toLng = remember { mutableStateOf(0.0) }
    // Holds "" when idle, or "from" or "to" while a lookup runs; because the value is shared, each
    // location button can tell whether the pending lookup is its own.
    val locating = remember { mutableStateOf("") }
    val estimating = remember { mutableStateOf(false) }
    val estimateHint = remember { mutableStateOf("") }
    // A snapshot list, so adding an uploaded photo URL recomposes the photo card without replacing
    // the list.
    val photos = remember { mutableStateListOf<String>() }
    val uploadingPhoto = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    // uploadingPhoto turns true synchronously inside the picker callback, before the upload
    // coroutine starts.
    val pickPhoto = rememberImagePicker { uri ->
        uploadingPhoto.value = true
        scope.launch { pickPhotoUpload(context, uri, state, photos, uploadingPhoto) }
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("发布货源", onBack = { state.pop() })
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(NcSpace.page),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // PublishFromSection returns a ColumnScope lambda rather than emitting UI, so it is
            // invoked here with the card content's receiver as its ColumnScope.
            NcCard { PublishFromSection(fromProvince, fromCity, fromDistrict, fromAddress, fromContact, fromPhone, scope, context, locating, fromLat, fromLng)(this) }
            NcCard { PublishToSection(toProvince, toCity, toDistrict, toAddress, toContact, toPhone, scope, context, locating, toLat, toLng) }
            NcCard { PublishCargoSection(cattleType, cattleCount, cattleWeight, vehicleType) }
            NcCard {
                // This card gets the very state objects that the address and cargo cards edit, so
                // the values it reads are the current ones.
                with(FreightEstimateSection(price, context, scope, state, estimating, cattleCount, fromLat, toLat, fromLng, toLng, vehicleType, cattleType, pickupTime, estimateHint, remark)) { Content() }
            }
            NcCard { with(PublishScreenPhotos(photos, pickPhoto, uploadingPhoto)) { Content() } }
        }
        Box(Modifier.fillMaxWidth().background(NcColors.bgCard).padding(NcSpace.page)) {
            NcPrimaryButton(if (submitting.value) "发布中…" else "发布货源", {
                // Checking and setting the flag before launching means a second tap during a
                // pending submit launches nothing.
                if (!submitting.value) {
                    submitting.value = true
                    scope.launch {
                        // All form states and the submitting flag are handed over as objects, so
                        // this call reads the values as they are when it runs.
                        publishScreenSubmit(
                            state, photos, fromProvince, fromCity, fromDistrict, fromAddress, fromContact, fromPhone,
                            toProvince, toCity, toDistrict, toAddress, toContact, toPhone, cattleType, cattleCount, cattleWeight,
                            vehicleType, price, pickupTime, remark, fromLat, fromLng, toLat, toLng, context, submitting,
                        )
                    }
                }
            }, Modifier.fillMaxWidth())
        }
    }
}

/**
 * 单次定位设置卸车坐标，失败则提示（装车侧见 locatePublishFrom）。
 */
internal suspend fun locatePublishTo(
    context: Context,
    toLat: MutableState<Double>,
    toLng: MutableState<Double>,
    locating: MutableState<String>,
) {
    // runCatching folds a thrown error into null, so an exception and a missing fix both take the
    // failure branch.
    val p = runCatching { locateOnce(context) }.getOrNull()
    if (p == null) {
        toast(context, "定位失败：请检查定位权限与系统定位开关")
    } else {
        toLat.value = p.lat
        toLng.value = p.lng
        toast(context, "已记录卸车坐标 ${p.text()}")
    }
    // Reset on both branches, so the unloading button's label returns to "取当前位置" whether or not a
    // fix came back.
    locating.value = ""
}
