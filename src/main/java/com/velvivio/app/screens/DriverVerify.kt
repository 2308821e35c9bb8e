/*
 * Driver identity verification screen: it collects real name, phone, ID number and photos for
 * required and optional document slots, prefilled from the docs object of info. Tapping a grid
 * cell records its slot key and opens the image picker. The picked uri is handed to
 * pickVerifyPhoto together with the state holders this form owns. Submit checks the fields in a
 * fixed order and then passes the same holders to submitVerify. PhotoGrid only reads the shared
 * photos map and the uploading key, and reports taps back to the form.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.core.media.rememberImagePicker
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import java.util.Locale
import kotlinx.coroutines.launch

/** 必传（身份证 + 驾驶证）与选填（行驶证 + 牧运通）。 */
internal val VERIFY_REQUIRED = listOf(
    "idCardFront" to "身份证正面",
    "idCardBack" to "身份证反面",
    "driverLicenseFront" to "驾驶证正页",
    "driverLicenseBack" to "驾驶证副页",
)

/**
 * Keys here are read from docs and written into the same photos map as the required ones, but
 * submit never checks them, so any of these slots may stay empty.
 */
internal val VERIFY_OPTIONAL = listOf(
    "vehicleLicenseFront" to "行驶证正页",
    "vehicleLicenseBack" to "行驶证副页",
    "muyuntongPhoto" to "牧运通备案码",
)

/**
 * 司机实名认证表单。info 的 docs 子对象用于预填姓名、手机号、身份证号和各证件照片。
 */
@Composable
fun DriverVerifyForm(info: JsonObject, onClose: () -> Unit, onSaved: () -> Unit) {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields below are created inside remember, so this prefill applies on first composition
    // only; a later info with different docs does not reset what the user sees.
    val docsObj = JsonX.o(info, "docs")
    val realNameS = remember { mutableStateOf(JsonX.s(docsObj, "realName")) }; var realName by realNameS
    // Fallback chain: docs.phone, then info.phone, then the session phone; a blank value at each
    // step falls through to the next.
    val phoneS = remember {
        mutableStateOf(
            JsonX.s(docsObj, "phone").ifBlank { JsonX.s(info, "phone") }
                .ifBlank { app.session.phone }
        )
    }
    var phone by phoneS
    val idCardNoS = remember { mutableStateOf(JsonX.s(docsObj, "idCardNo")) }; var idCardNo by idCardNoS
    // Only non-blank saved values are put in the map, so an empty slot shows the plus sign and
    // counts as missing in submit. Using a state map lets the grid recompose when a url is written
    // for a slot.
    val photos = remember {
        mutableStateMapOf<String, String>().apply {
            (VERIFY_REQUIRED + VERIFY_OPTIONAL).forEach { (k, _) ->
                val v = JsonX.s(docsObj, k)
                if (v.isNotBlank()) put(k, v)
            }
        }
    }
    // Key of the cell last tapped; it is not cleared after the picker returns.
    var slot by remember { mutableStateOf("") }
    // Slot key currently uploading, or blank when idle. While it is non-blank every cell in both
    // grids is disabled, so only one upload runs at a time.
    val uploadingS = remember { mutableStateOf("") }; var uploading by uploadingS
    val submittingS = remember { mutableStateOf(false) }; var submitting by submittingS
    // Read only here; the form uses it just to swap the ID field hint.
    val ocrBusyS = remember { mutableStateOf(false) }; val ocrBusy by ocrBusyS

    // The slot is copied into s before launching, so the upload result goes to the tapped cell; a
    // blank slot means no cell was tapped and the pick is ignored.
    val pick = com.velvivio.core.media.rememberImagePicker { uri ->
        val s = slot; if (s.isBlank()) return@rememberImagePicker
        uploading = s
        scope.launch {
            // Passes the states so the result can fill realName and idCardNo, toggle ocrBusy, and
            // clear uploading when it finishes.
            pickVerifyPhoto(ctx, uri, app, photos, s, realNameS, idCardNoS, ocrBusyS, uploadingS)
        }
    }

    // Checks run in order and only the first failure is shown. Example: a name plus phone
    // "1381234" gives the phone toast, and the ID and photos are not examined yet.
    fun submit() {
        val missing = VERIFY_REQUIRED.filter { photos[it.first].isNullOrBlank() }
        when {
            realName.isBlank() -> toast(ctx, "请填写真实姓名")
            phone.length != 11 -> toast(ctx, "请填写正确的 11 位手机号")
            // Length alone decides here; any 18 characters the field accepted pass.
            idCardNo.length != 18 -> toast(ctx, "请填写 18 位身份证号")
            // Example: with only idCardFront and driverLicenseFront uploaded, the toast lists
            // 身份证反面、驾驶证副页 in the order of VERIFY_REQUIRED.
            missing.isNotEmpty() -> toast(ctx, "还缺：" + missing.joinToString("、") { it.second })
            else -> {
                // Set before the coroutine starts so the button shows its loading state at once.
                submitting = true
                scope.launch {
                    // Name, phone, ID number and every uploaded photo under its slot key; the
                    // submitting flag is cleared on failure as well as success.
                    submitVerify(app, realNameS, phoneS, idCardNoS, photos, ctx, onSaved, submittingS)
                }
            }
        }
    }

    // The top bar stays fixed; the inner column takes the remaining height through weight and
    // scrolls on its own.
    Column(Modifier.fillMaxSize().background(NcColors.bgPage).statusBarsPadding()) {
        NcTopBar("实名认证", onClose)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(NcSpace.page),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NcCard {
                Text("基本信息", style = NcTextStyle.h2)
                Spacer(Modifier.height(8.dp))
                NcField("真实姓名", realName, { realName = it }, hint = "与身份证一致")
                // Non-digits are dropped, then the value is cut to 11. Example: "138-1234 5678 9"
                // becomes "13812345678", so the field never exceeds what submit requires.
                NcField("手机号", phone, { v ->
                    phone = v.filter { it.isDigit() }.take(11)
                }, keyboard = KeyboardType.Phone)
                // Locale.ROOT upper-cases a trailing x to X whatever the device locale is, then
                // the value is cut to 18 characters.
                NcField(
                    "身份证号", idCardNo, { v ->
                        idCardNo = v.uppercase(Locale.ROOT).take(18)
                    },
                    hint = if (ocrBusy) "识别中…" else "18 位，上传正面后自动识别",
                )
            }
            NcCard {
                Text("认证材料（必填）", style = NcTextStyle.h2)
                Spacer(Modifier.height(4.dp))
                Text("四件套都拍清晰照片，否则平台无法核验", color = NcColors.textTertiary, fontSize = NcText.xs)
                Spacer(Modifier.height(10.dp))
                // Both grids share one photos map and one uploading key, so an upload started in
                // either grid locks the cells of both.
                PhotoGrid(
                    slots = VERIFY_REQUIRED,
                    photos = photos,
                    uploadingSlot = uploading,
                    onTap = { slot = it; pick() },
                )
            }
            NcCard {
                Text("选填材料", style = NcTextStyle.h2)
                Spacer(Modifier.height(4.dp))
                Text(
                    "行驶证与牧运通备案码不传也能提交，但补齐可减少审核往返。",
                    color = NcColors.textTertiary, fontSize = NcText.xs,
                )
                Spacer(Modifier.height(10.dp))
                PhotoGrid(
                    slots = VERIFY_OPTIONAL,
                    photos = photos,
                    uploadingSlot = uploading,
                    onTap = { slot = it; pick() },
                )
            }
            Text(
                "提交后由平台人工核验，通常 1 个工作日内出结果；期间可以继续浏览货源，但接单需要认证通过。",
                color = NcColors.textTertiary, fontSize = NcText.xs,
            )
            NcPrimaryButton(
                "提交认证", { submit() },
                Modifier.fillMaxWidth(), loading = submitting, height = 50.dp,
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** 每行三格的证件照网格；上传进行中时所有格子不可点。 */
@Composable
internal fun PhotoGrid(
    slots: List<Pair<String, String>>,
    photos: Map<String, String>, uploadingSlot: String, onTap: (String) -> Unit,
) {
    // Example: the four required slots become rows of 3 and 1, and the three optional slots form a
    // single row.
    slots.chunked(3).forEach { row ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { (key, label) ->
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.fillMaxWidth().height(84.dp)
                            .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.md))
                            .border(1.dp, NcColors.borderLight, RoundedCornerShape(NcRadius.md))
                            .clickable(enabled = uploadingSlot.isBlank()) { onTap(key) },
                        contentAlignment = Alignment.Center,
                    ) {
                        val url = photos[key]
                        // The uploading label takes priority over an existing image, so
                        // re-uploading a slot hides its old photo until the upload finishes.
                        when {
                            uploadingSlot == key ->
                                Text("上传中", color = NcColors.textTertiary, fontSize = NcText.xs)
                            url != null -> AsyncImage(
                                model = url, contentDescription = label,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                            else ->
                                Text("＋", color = NcColors.textDisabled, fontSize = NcText.xl)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // One line only, so a long label is cut rather than making one cell taller
                    // than the others in its row.
                    Text(
                        label,
                        color = NcColors.textSecondary,
                        fontSize = NcText.xs,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
            // 不足三格时用空白占位，保持格子宽度一致
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
        // This gap follows every row, the last one included.
        Spacer(Modifier.height(8.dp))
    }
}
