/*
 * Two Compose screens: an address book that loads the user's addresses through state.repo, lists
 * them and creates or edits them in a dialog, and an announcement list whose cards open a full
 * notice in a dialog. AddressScreen keeps every form field as a remembered MutableState. It passes
 * those state objects to the top-level loadAddresses and openForm, which write straight into the
 * screen's state. What is drawn depends on the order of the when branches: loading first, then
 * error, then empty, then the list. Saving checks the required fields, calls create or update,
 * closes the dialog and reloads.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcChip
import com.velvivio.core.ui.NcChipVariant
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.PrimaryCta
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

// 地址管理
@Composable
fun AddressScreen() {
    // The app state supplies repo for every network call and pop for the back action in the top
    // bar.
    val state = LocalApp.current
    val ctx = LocalContext.current
    // Coroutines started from click handlers (retry and save) run in this scope, so they are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each state object is kept beside its delegate so the address pieces (AddressItemContent and
    // its click actions) can read and write it.
    val listState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var list by listState
    // Loading starts as true, so the first frame shows the spinner until the first load started by
    // LaunchedEffect finishes.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // The empty string, not null, marks "no error"; the when branch tests isNullOrBlank, so both
    // count as no error.
    val errorState = remember { mutableStateOf<String?>("") }
    val error by errorState

    val editingState = remember { mutableStateOf<JsonObject?>(null) }
    var editing by editingState
    val showFormState = remember { mutableStateOf(false) }
    var showForm by showFormState
    // This flag is read only inside the dialog. It disables the save button while a request is
    // running, so repeated taps cannot send a second request.
    var saving by remember { mutableStateOf(false) }
    // The default is one of the three keys offered by the type chips; openForm resets it every
    // time the form opens.
    val typeState = remember { mutableStateOf("PICKUP") }
    var type by typeState
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val provinceState = remember { mutableStateOf("") }
    var province by provinceState
    val cityState = remember { mutableStateOf("") }
    var city by cityState
    val districtState = remember { mutableStateOf("") }
    var district by districtState
    val detailState = remember { mutableStateOf("") }
    var detail by detailState
    val isDefaultState = remember { mutableStateOf(false) }
    var isDefault by isDefaultState

    // Retry, the first load and the save path all call this one reload routine, which works on
    // this screen's state objects.
    suspend fun load() { loadAddresses(loadingState, errorState, state, listState) }

    // 打开表单：有地址时回填字段，否则使用默认值
    fun openForm(a: JsonObject?) {
        // The eleven-argument call resolves to the top-level openForm, not to this local
        // one-argument function, so there is no recursion.
        openForm(editingState, typeState, nameState, phoneState, provinceState, cityState, districtState, detailState, isDefaultState, showFormState, a)
    }

    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("我的地址", onBack = { state.pop() }) {
            Text("新增", color = NcColors.accentInk, fontSize = NcText.sm,
                modifier = Modifier.clickable { openForm(null) }.padding(horizontal = 12.dp, vertical = 8.dp))
        }
        when {
            loading -> NcLoading()
            // Retry starts a fresh load. loadAddresses clears the error and sets loading first, so
            // the screen returns to the spinner.
            !error.isNullOrBlank() -> NcErrorState(error.orEmpty()) { scope.launch { load() } }
            // This branch is reached only when there is no error, so an empty list here means the
            // load succeeded with no addresses.
            list.isEmpty() -> NcEmpty("还没有添加地址", "新增地址", { openForm(null) })
            else -> LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each card (AddressItemContent) holds set-as-default, edit and delete; delete runs at
                // once, with no confirm step, and the list reloads only if it succeeds.
                items(list) { a ->
                    AddressItemContent(a, scope, state, ctx, loadingState, errorState, listState, editingState, typeState, nameState,
                        phoneState, provinceState, cityState, districtState, detailState, isDefaultState, showFormState)
                }
            }
        }
    }

    // 新增/编辑弹层
    if (showForm) {
        AlertDialog(
            onDismissRequest = { showForm = false },
            confirmButton = {
                PrimaryCta("保存", enabled = !saving,
                    onClick = {
                        when {
                            // Checks stop at the first blank field, in the order contact, phone,
                            // detail; province, city and district are optional. The return leaves
                            // the onClick lambda before saving is set, so no request is sent.
                            name.isBlank() -> { toast(ctx, "请填写联系人"); return@PrimaryCta }
                            phone.isBlank() -> { toast(ctx, "请填写手机号"); return@PrimaryCta }
                            detail.isBlank() -> { toast(ctx, "请填写详细地址"); return@PrimaryCta }
                        }
                        saving = true
                        scope.launch {
                            // The finally clears saving on success, on failure and on
                            // cancellation, so the save button always becomes usable again.
                            try {
                                // builtAddress is always sent as an empty string, and isDefault is
                                // sent as a Boolean. addressType is the key of the selected chip.
                                val body = mapOf<String, Any?>(
                                    "addressType" to type, "contactName" to name, "contactPhone" to phone,
                                    "province" to province, "city" to city, "district" to district,
                                    "detailAddress" to detail, "builtAddress" to "", "isDefault" to isDefault
                                )
                                // Whether editing is set decides between update and create. An
                                // update adds the id read as a long from the edited item; for
                                // example, "id": 42 adds "id" to 42L.
                                if (editing != null) state.repo.updateAddress(body + ("id" to JsonX.l(editing!!, "id")))
                                else state.repo.createAddress(body)
                                // The dialog closes and the list reloads only if the request
                                // returned without throwing. On failure the dialog stays open with
                                // the user's input and shows the error message.
                                toast(ctx, "已保存"); showForm = false
                                load()
                            } catch (e: Throwable) { toast(ctx, e.message ?: "保存失败") }
                            finally { saving = false }
                        }
                    })
            },
            dismissButton = {
                TextButton(onClick = { showForm = false }) { Text("取消") }
            },
            title = {
                Text(if (editing != null) "编辑地址" else "新增地址", fontWeight = FontWeight.SemiBold, fontSize = NcText.lg)
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("地址用途", color = NcColors.textSecondary, fontSize = NcText.sm)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pair is (value sent as addressType, label shown). The selected chip
                        // is drawn in the primary colours.
                        listOf("PICKUP" to "装货地", "DELIVERY" to "卸货地", "OTHER" to "其他").forEach { (k, l) ->
                            Box(
                                Modifier.background(if (type == k) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.md))
                                    .clickable { type = k }.padding(horizontal = 12.dp, vertical = 7.dp)
                            ) { Text(l, color = if (type == k) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.sm) }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    NcField("联系人", name, { name = it })
                    // Only digits are kept, and the input is cut to 11 of them. For example,
                    // typing "138-0013-8000x" stores "13800138000".
                    NcField("手机号", phone, { phone = it.filter(Char::isDigit).take(11) }, keyboardType = KeyboardType.Phone)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Placeholders are hints only; an untouched field is sent as an empty
                        // string.
                        Box(Modifier.weight(1f)) { NcField("省", province, { province = it }, placeholder = "四川省") }
                        Box(Modifier.weight(1f)) { NcField("市", city, { city = it }, placeholder = "成都市") }
                        Box(Modifier.weight(1f)) { NcField("区/县", district, { district = it }, placeholder = "双流区") }
                    }
                    NcField("详细地址", detail, { detail = it }, placeholder = "街道、门牌号、场区")
                    Spacer(Modifier.height(4.dp))
                    // The whole row toggles isDefault. The Box below is just a pill whose colour
                    // shows the current value.
                    Row(
                        Modifier.fillMaxWidth().clickable { isDefault = !isDefault }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.width(40.dp).height(22.dp)
                                .background(if (isDefault) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.pill))
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("设为默认地址", color = NcColors.textSecondary, fontSize = NcText.sm)
                    }
                }
            },
            shape = RoundedCornerShape(NcRadius.xl),
            containerColor = NcColors.bgCard
        )
    }
}

/** Loads the address list into [list]; a failure keeps the old list and sets [error]. */
internal suspend fun loadAddresses(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    state: UserAppState,
    list: MutableState<List<JsonObject>>,
) {
    // Setting loading and clearing the error before the request makes the screen show the spinner
    // instead of a stale error.
    loading.value = true
    error.value = ""
    try {
        // The list is replaced only on success. On failure the old list stays in state, but the
        // error branch is drawn instead.
        list.value = state.repo.addresses()
    } catch (e: Throwable) {
        error.value = e.message ?: "加载失败"
    }
    loading.value = false
}

/** Fills the address form from [a] (or defaults when null) and opens it. */
internal fun openForm(
    editing: MutableState<JsonObject?>,
    type: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    province: MutableState<String>,
    city: MutableState<String>,
    district: MutableState<String>,
    detail: MutableState<String>,
    isDefault: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
    a: JsonObject?,
) {
    editing.value = a
    // The type falls back to "PICKUP" when a is null or its addressType is blank; an item with
    // addressType "DELIVERY" keeps that value.
    type.value = a?.let { JsonX.s(it, "addressType") }?.ifBlank { "PICKUP" } ?: "PICKUP"
    name.value = a?.let { JsonX.s(it, "contactName") } ?: ""
    phone.value = a?.let { JsonX.s(it, "contactPhone", "phone") } ?: ""
    province.value = a?.let { JsonX.s(it, "province") } ?: ""
    city.value = a?.let { JsonX.s(it, "city") } ?: ""
    district.value = a?.let { JsonX.s(it, "district") } ?: ""
    detail.value = a?.let { JsonX.s(it, "detailAddress", "address") } ?: ""
    // The value is true only if the numeric isDefault equals 1 or the string form equals "true"; a
    // null item or any other value gives false.
    isDefault.value = (a != null && JsonX.i(a, "isDefault") == 1) || a?.let { JsonX.s(it, "isDefault") } == "true"
    // Every field is set before showForm, so the dialog opens already filled in.
    showForm.value = true
}

/**
 * The match ignores case, so "loading" and "PICKUP" both give 装货. Any other value, including an
 * empty string, gives 其他.
 */
internal fun typeLabel(t: String): String = when (t.uppercase()) {
    "PICKUP", "LOADING" -> "装货"
    "DELIVERY", "UNLOADING" -> "卸货"
    else -> "其他"
}

// ── 平台公告 ──
@Composable
fun NoticeScreen() {
    val state = LocalApp.current
    var list by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var notice by remember { mutableStateOf<JsonObject?>(null) }
    // Any failure becomes an empty list, so a failed load shows the same empty message as having
    // no announcements, with no retry. Loading is cleared in both cases.
    LaunchedEffect(Unit) { list = runCatching { state.repo.announcements(1) }.getOrDefault(emptyList()); loading = false }
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("平台公告", onBack = { state.pop() })
        when {
            loading -> NcLoading()
            list.isEmpty() -> NcEmpty("暂无公告")
            else -> LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Tapping a card stores that announcement in notice, which opens the dialog below.
                items(list) { n ->
                    Card(modifier = Modifier.clickable { notice = n }) {
                        Column(Modifier.padding(NcSpace.cardPad)) {
                            Text(JsonX.s(n, "title"), color = NcColors.textPrimary, fontWeight = FontWeight.SemiBold, fontSize = NcText.md)
                            Spacer(Modifier.height(4.dp))
                            Text(Fmt.date(JsonX.l(n, "createdAt", "publishTime")), color = NcColors.textTertiary, fontSize = NcText.xs)
                            // The preview asks for summary before content, the reverse of the
                            // dialog's order. It is cut to 60 characters and then shown in at most
                            // two lines with an ellipsis.
                            Text(JsonX.s(n, "summary", "content").take(60), color = NcColors.textSecondary, fontSize = NcText.sm,
                                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
                        }
                    }
                }
            }
        }
    }
    // The dialog is shown while notice is non-null; dismissing it or pressing confirm sets it back
    // to null.
    notice?.let { n ->
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton(onClick = { notice = null }) { Text("确定") } },
            title = { Text(JsonX.s(n, "title").ifBlank { "公告" }, fontWeight = FontWeight.SemiBold, fontSize = NcText.lg) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(Fmt.date(JsonX.l(n, "createdAt", "publishTime")), color = NcColors.textTertiary, fontSize = NcText.xs)
                    Spacer(Modifier.height(8.dp))
                    Text(JsonX.s(n, "content", "summary"), color = NcColors.textSecondary, fontSize = NcText.base)
                }
            },
            shape = RoundedCornerShape(NcRadius.xl),
            containerColor = NcColors.bgCard
        )
    }
}
