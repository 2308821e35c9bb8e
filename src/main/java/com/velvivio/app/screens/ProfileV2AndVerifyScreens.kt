/*
 * Shows the "me" page and the verification page, plus two private row helpers they share.
 * ProfileScreenV2 loads the profile once and shows an identity card. Below it sit grouped navigation
 * rows that push routes, a logout action and the bottom tabs. VerifyScreen gathers its data in a
 * local load() that runs on entry, on retry, after a certificate save and after the verification
 * form submits. Its remembered flags choose one of three views: the full-page DriverVerifyForm,
 * which replaces everything, the status and certificate cards, or the add-certificate dialog with
 * image upload. CertRowBrief turns one certificate JSON object into a row with an expiry tag.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.app.data.ProfileInfo
import com.velvivio.app.Screen
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcErrorState
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.TagTone
import kotlinx.coroutines.launch

// "我的/个人中心"：个人信息 / 认证
@Composable
fun ProfileScreenV2() {
    // The state read here is handed down through LocalApp to the scrolling section, so composables
    // inside it see this same state object.
    val state = LocalApp.current
    val role = state.role
    // Loading starts true, so the first frame shows the spinner instead of an identity card built
    // from a null profile.
    var info by remember { mutableStateOf<ProfileInfo?>(null) }
    var loading by remember { mutableStateOf(true) }

    // With a Unit key this runs once each time the screen enters composition, not on
    // recomposition. On failure info stays null and only a toast appears, so the card falls back
    // to "?" and the generic logged-in label.
    LaunchedEffect(Unit) {
        loading = true
        runCatching { state.repo.profile() }.onSuccess { info = it }.onFailure { com.velvivio.core.ui.NcToast.show("加载失败，请下拉重试") }
        loading = false
    }

    // Push stops, the session is cleared and the stack returns to the main shell.
    fun doLogout() {
        state.logout()
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("我的")
        // Only the content area switches to the spinner. The top bar and the bottom tabs stay on
        // screen while the profile loads.
        if (loading) { NcLoading() } else CompositionLocalProvider(LocalApp provides state) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // 个人信息卡
                val nick = if (role=="SHIPPER") ((info?.get("bizName") as? String?).takeUnless { it.isNullOrBlank() } ?: info?.get("nickname") as? String)
                           else ((info?.get("nickname") as? String).takeUnless { it.isNullOrBlank() } ?: info?.get("username") as? String)
                // The nick computed above depends on role. For SHIPPER it uses bizName and falls
                // back to nickname. For other roles it uses nickname and falls back to username. A
                // blank value counts as missing, so a blank nickname with username "u01" shows
                // "u01".
                NcCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(52.dp).clip(CircleShape).background(NcColors.primarySoft), contentAlignment=Alignment.Center) {
                            // The avatar shows the nick's first character, uppercased: "abc" shows
                            // "A" and a Chinese character shows as is. A null nick shows "?".
                            Text((nick?.take(1) ?: "?").uppercase(), color = NcColors.primaryInk, style = NcTextStyle.h2)
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(nick ?: "已登录", color = NcColors.ink, style = NcTextStyle.h2)
                                // The tag appears only when the profile has a non-null "verified"
                                // value. Only a value equal to true reads as verified; any other
                                // value shows the unverified tag.
                                info?.get("verified")?.let { v -> Spacer(Modifier.width(8.dp)); NcTag(if (v==true) "已实名" else "未实名", if (v==true) TagTone.Emphasis else TagTone.Neutral) }
                            }
                            Spacer(Modifier.height(2.dp))
                            // The subtitle shows the phone if present, otherwise the username,
                            // otherwise nothing. After the separator comes the role's entry in
                            // roleLabels, or the raw role when the map has no entry.
                            Text("${info?.get("phone") ?: info?.get("username") ?: ""} · ${com.velvivio.core.ui.Fmt.roleName(role)}", color = NcColors.textTertiary, fontSize = NcText.xs)
                        }
                    }
                }

                // 功能分组入口
                MeGroup("基本信息") {
                    MeRow("个人信息", "头像、昵称、手机号", Icons.Outlined.Person) { state.push(Screen.ProfileEdit) }
                    if (role == "DRIVER") MeRow("司机档案", "车型、车牌、联系人", Icons.Outlined.DirectionsCar) { state.push(Screen.Vehicles) }
                }
                MeGroup("认证与资质") {
                    MeRow("实名与资质", "身份证、驾驶证、常跑路线", Icons.Outlined.VerifiedUser) { state.push(Screen.Verify) }
                }
                MeGroup("设置") {
                    MeRow("通知与语言", "新工单、变价提醒提券", Icons.Outlined.Translate) { state.push(Screen.Settings) }
                    MeRow("关于牛车", "帮助，服务协议", Icons.Outlined.Info) { state.push(Screen.About) }
                }
                // The untitled group holds only the logout button, styled in the error color.
                MeGroup("") { TextButton({ doLogout() }, Modifier.fillMaxWidth().height(48.dp)) { Text("退出登录",fontWeight=FontWeight.ExtraBold, color = NcColors.error) } }
            }
        }
    }
}

/** Map-style read of the profile: the parsed fields first, any other key from the raw reply. */
private operator fun ProfileInfo.get(key: String): Any? = when (key) {
    "nickname" -> nickname.ifBlank { null }; "phone" -> phone.ifBlank { null }; "verified" -> verified
    else -> JsonX.s(raw, key).ifBlank { null }
}

@Composable
private fun MeRow(title: String, hint: String, icon: ImageVector, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the padded area is part of the touch target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 2.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(NcColors.primarySoft), contentAlignment = Alignment.Center) {
            // The icon has no content description because the title text beside it already names
            // the row.
            Icon(icon, contentDescription = null, tint = NcColors.primary, modifier = Modifier.size(16.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) { Text(title, color = NcColors.ink, fontSize = NcText.bodyMd); Text(hint, color = NcColors.textTertiary, fontSize = NcText.xs) }
        Text("›", color = NcColors.textTertiary, fontSize = 18.sp)
    }
}

/** 一组入口：小标题加一张卡片；标题为空时只有卡片。 */
@Composable
private fun MeGroup(title: String, content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Column {
        if (title.isNotBlank()) Text(title, color = NcColors.textTertiary, fontSize = NcText.xs, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        NcCard(content = content)
    }
}

@Composable
private fun SkeletonBlock(h: Int) {
    // h is taken as dp and the block spans the full width.
    Box(Modifier.fillMaxWidth().height(h.dp).background(NcColors.bgSunken, RoundedCornerShape(10.dp)))
}

// ============ 实名与资质（账号认证合并：证件 + 实名同一页） ============
@Composable
fun VerifyScreen() {
    // The state comes from LocalApp here, so this screen needs a provider higher up in the tree.
    val state = LocalApp.current
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val infoS = remember { mutableStateOf<ProfileInfo?>(null) }; val info by infoS
    val certsS = remember { mutableStateOf<List<JsonObject>>(emptyList()) }; val certs by certsS
    val loadingS = remember { mutableStateOf(true) }; val loading by loadingS
    val errorS = remember { mutableStateOf<String?>("") }; val error = errorS.value.orEmpty()
    val showCertDialogS = remember { mutableStateOf(false) }; var showCertDialog by showCertDialogS
    val certUploadingS = remember { mutableStateOf(false) }; var certUploading by certUploadingS
    // myVerify starts as an empty object and is only filled for drivers. For other roles it stays
    // empty, and only the driver branch reads it.
    val verifyS = remember { mutableStateOf<JsonObject?>(JsonObject()) }; val myVerify = verifyS.value ?: JsonObject()
    var showVerifyForm by remember { mutableStateOf(false) }
    // The certificate form fields below live as long as the screen. A successful save clears
    // them (the type is kept); a failed one keeps what the user entered.
    val ctypeS = remember { mutableStateOf("HEALTH") }; var ctype by ctypeS
    val cnoS = remember { mutableStateOf("") }; var cno by cnoS
    val issueS = remember { mutableStateOf("") }; var issue by issueS
    val expireS = remember { mutableStateOf("") }; var expire by expireS
    val certImageUrlS = remember { mutableStateOf("") }; val certImageUrl by certImageUrlS
    val remarkS = remember { mutableStateOf("") }; var remark by remarkS
    val certSavingS = remember { mutableStateOf(false) }

    // load() clears the error and fetches the profile. The certificate list is fetched only when
    // the profile call succeeds. For a DRIVER role, matched case-insensitively, the combined
    // verify status is fetched whether or not the profile failed. loading goes false only after
    // all requested calls finish.
    suspend fun load() {
        VerifyScreenLoadAction(loadingS, errorS, state, infoS, certsS, verifyS)()
    }

    // The Unit key makes the initial load run once on entry. Later reloads are launched in scope
    // by retry, save and form submit.
    LaunchedEffect(Unit) { load() }

    // 证件照片上传：选图后上传，拿到可访问 URL 回填证件的 imageUrl
    val pickCertImage = com.velvivio.core.media.rememberImagePicker { uri ->
        // certUploading disables the photo box and shows the uploading label while the upload
        // runs. The URL is stored only when the upload succeeds and returns a non-blank path;
        // otherwise the old URL is kept and a toast shows the error.
        certUploading = true
        scope.launch { verifyPickCertImage(ctx, uri, state, certImageUrlS, certUploadingS) }
    }

    // While the verification form is open it takes the whole screen. Submitting hides the form and
    // reloads, so the status card reflects the new submission.
    if (showVerifyForm) {
        // 实名表单整页；提交后关闭表单并重新加载认证状态
        DriverVerifyForm(
            info = myVerify,
            onClose = { showVerifyForm = false },
            onSaved = {
                showVerifyForm = false
                scope.launch { load() }
            }
        )
        // Returning early also keeps the certificate dialog below from composing while the form is
        // shown.
        return
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        // The "add certificate" action is shown only to drivers, matched case-insensitively.
        NcTopBar("实名与资质", onBack = { state.pop() }, actions = {
            if (state.role.equals("DRIVER", true)) {
                Text("新增证件", color = NcColors.accentInk, fontSize = NcText.sm,
                    modifier = Modifier.clickable { showCertDialog = true }.padding(horizontal = 12.dp, vertical = 8.dp))
            }
        })
        // loading is checked first, so an error message only appears once a load has finished.
        when {
            loading -> NcLoading()
            error.isNotBlank() -> NcErrorState(error, onRetry = { scope.launch { load() } })
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(NcSpace.page),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {

                // ── 账号认证卡 ──
                if (state.role.equals("DRIVER", true)) {
                    // The server status wins. If it is blank, the profile's verified flag decides:
                    // true gives "APPROVED" and anything else gives "UNVERIFIED". For example, an
                    // empty myVerify with verified true shows the approved text and no button.
                    val vs = JsonX.s(myVerify, "status").ifBlank { if (info?.verified == true) "APPROVED" else "UNVERIFIED" }
                    val rejectReason = JsonX.s(myVerify, "rejectReason")
                    NcCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // "UNVERIFIED", and any status not listed, falls to the else branch
                            // and reads as not yet submitted. The color and tag below follow the
                            // same status-to-text mapping.
                            Text(when (vs) { "PENDING"->"认证审核中"; "REJECTED"->"认证被驳回"; "APPROVED"->"实名认证已通过"; "FROZEN"->"账号已冻结"; else->"尚未提交实名认证" },
                                color = when(vs){"REJECTED","FROZEN"->NcColors.error;"APPROVED"->NcColors.accentInk;else->NcColors.ink}, style = NcTextStyle.h2, modifier = Modifier.weight(1f))
                            com.velvivio.core.ui.NcTag(when(vs){"PENDING"->"审核中"; "REJECTED"->"驳回"; "APPROVED"->"已通过"; "FROZEN"->"冻结"; else->"未提交"},
                                when(vs){"REJECTED","FROZEN"->com.velvivio.core.ui.TagTone.Error; "APPROVED"->com.velvivio.core.ui.TagTone.Emphasis; else->com.velvivio.core.ui.TagTone.Outline})
                        }
                        Spacer(Modifier.height(8.dp))
                        // For REJECTED the server's rejectReason is shown when present, and this
                        // is the only case where the body text turns the error color.
                        Text(when (vs) {
                            "PENDING" -> "资料已提交，平台人工核验中，通常 1 个工作日内出结果。期间可浏览货源，接单需等待通过。"
                            "REJECTED" -> rejectReason.ifBlank { "资料未通过审核，请核对后重新提交。" }
                            "APPROVED" -> "实名与资质已通过审核，可正常接单承运。"
                            "FROZEN" -> "账号已被冻结，认证材料无法自助提交，请联系平台客服。"
                            else -> "接单与承运前必须完成实名认证：姓名、手机号、身份证正反面、驾驶证正副页。资料由平台人工核验，通常 1 个工作日内出结果。"
                        }, color = if (vs=="REJECTED") NcColors.error else NcColors.textSecondary, fontSize = NcText.sm)
                        // Every status except APPROVED and FROZEN gets the button. PENDING labels
                        // it as editing the submission, and all of them open the full-page form.
                        if (vs != "APPROVED" && vs != "FROZEN") {
                            Spacer(Modifier.height(12.dp))
                            com.velvivio.core.ui.NcPrimaryButton(if (vs=="PENDING") "修改资料" else "去实名认证", onClick = { showVerifyForm = true }, modifier = Modifier.fillMaxWidth(), height = 46.dp)
                        }
                    }
                } else {
                    NcCard {
                        // Non-driver accounts see a two-state card driven only by the profile's
                        // verified flag, with no server status and no action.
                        Text(if (info?.verified == true) "账号认证已通过" else "账号认证待完善", color = if (info?.verified == true) NcColors.accentInk else NcColors.ink, style = NcTextStyle.h2)
                        Spacer(Modifier.height(8.dp))
                        Text(if (info?.verified == true) "实名与资质信息已通过平台审核，可正常发布货源。" else "为保障车货双方权益，发布货源前需完成实名认证，通常 1 个工作日内出结果。", color = NcColors.textSecondary, fontSize = NcText.sm)
                    }
                }

                // ── 资质文件（健康证/检疫证）──
                NcCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("证件与健康证", modifier = Modifier.weight(1f), style = NcTextStyle.h2)
                        // The count shows how many certificates load() returned, and it is 0 when
                        // the list is empty.
                        Text("${certs.size} 份", color = NcColors.textTertiary, fontSize = NcText.xs)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("牛只运输需随车携带有效健康证/检疫证明，过期会被扣车。上传后由平台核验。", color = NcColors.textTertiary, fontSize = NcText.xs)
                    Spacer(Modifier.height(10.dp))
                    // For an empty list, only drivers get the upload action, which opens the same
                    // dialog as the top bar action.
                    if (certs.isEmpty()) {
                        val isDriverRole = state.role.equals("DRIVER", true)
                        com.velvivio.core.ui.NcEmpty(if (isDriverRole) "还没有上传证件" else "暂无需上传证件",
                            actionLabel = if (isDriverRole) "上传健康证" else null,
                            onAction = if (isDriverRole) ({ showCertDialog = true }) else null)
                    } else for (c in certs) { CertRow(c); Spacer(Modifier.height(8.dp)) }
                }

                // ── 认证帮助 ──
                NcCard(padding = 0.dp) {
                    // MeRow is reused inside a zero-padding card. Tapping it shows a short
                    // platform Toast built with the composition's context.
                    MeRow("认证帮助", "资料要求与审核说明", Icons.Outlined.Info) {
                        android.widget.Toast.makeText(ctx, "资料由平台人工核验，通常 1 个工作日内出结果。", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
                NcCard(padding = 0.dp) { remember(ctx) { VerifyScreenCallSection(ctx) }(this) }
                Spacer(Modifier.height(10.dp))
            }
        }
    }

    // 新增证件浮框（非全屏）
    if (showCertDialog) {
        // The dialog sits outside the page Column, so it overlays whichever page state is showing
        // underneath it.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showCertDialog = false },
            title = { Text("新增证件") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("证件类型", color = NcColors.textSecondary, fontSize = NcText.sm)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip stores its code in ctype and shows its label. The selected chip is
                    // the one whose code equals ctype, and HEALTH is selected by default.
                    listOf("HEALTH" to "健康证", "QUARANTINE" to "检疫证", "OTHER" to "其他").forEach { (code, label) ->
                        Box(Modifier.background(if (ctype==code) NcColors.primary else NcColors.bgSunken, RoundedCornerShape(NcRadius.md))
                            .clickable { ctype = code }.padding(horizontal = 12.dp, vertical = 7.dp)) {
                            Text(label, color = if (ctype==code) NcColors.onPrimary else NcColors.textSecondary, fontSize = NcText.sm)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                NcField("证件编号", cno, { cno = it }, placeholder = "如：HC-2026-0001")
                NcField("签发日期", issue, { issue = it }, placeholder = "2026-11-08")
                NcField("到期日期", expire, { expire = it }, placeholder = "2027-11-08")
                NcField("备注", remark, { remark = it }, placeholder = "选填")
                Spacer(Modifier.height(8.dp))
                // 照片上传：点击选图，上传后 imageUrl 自动回填
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The box is disabled during an upload. It shows the cropped image once a URL
                    // exists, and otherwise shows the upload status text.
                    Box(Modifier.width(88.dp).height(64.dp).background(NcColors.bgSunken, RoundedCornerShape(NcRadius.md))
                        .clickable(enabled = !certUploading) { pickCertImage() }, contentAlignment = Alignment.Center) {
                        if (certImageUrl.isNotBlank()) coil.compose.AsyncImage(model = certImageUrl, contentDescription = "证件照片",
                            modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
                        else Text(if (certUploading) "上传中" else "＋照片", color = NcColors.textDisabled, fontSize = NcText.xs)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text("拍一张证件正面照，文字与有效期需清晰可辨", color = NcColors.textTertiary, fontSize = NcText.xs)
                }
            } },
            // The submit button checks the number, the expiry date and the photo, sends the
            // certificate, and on success closes the dialog and reloads.
            confirmButton = { VerifyScreenSubmitButton(ctx, scope, state, cnoS, expireS, certImageUrlS, certSavingS, ctypeS, issueS, infoS, remarkS, showCertDialogS, loadingS, errorS, certsS, verifyS)() },
            dismissButton = { androidx.compose.material3.TextButton(onClick = { showCertDialog = false }) { Text("取消") } },
            containerColor = NcColors.bgCard,
            shape = RoundedCornerShape(NcRadius.xl)
        )
    }
}

@Composable
private fun CertRowBrief(c: JsonObject) {
    // Expiry is judged by daysUntil on the raw expireDate string. The row shows
    // the stored certType code, for example "HEALTH", not the dialog's label for it.
    val expired = (daysUntil(JsonX.s(c, "expireDate")) ?: 0L) < 0
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(NcRadius.md)).background(NcColors.bgSunken).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(JsonX.s(c, "certType"), color = NcColors.textPrimary, fontSize = NcText.sm, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(8.dp))
        com.velvivio.core.ui.NcTag(if (expired) "已过期" else "有效", if (expired) com.velvivio.core.ui.TagTone.Error else com.velvivio.core.ui.TagTone.Emphasis)
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            // A blank certificate number shows as a dash, while the expiry date is shown exactly
            // as stored.
            Text("编号 ${JsonX.s(c, "certNo").ifBlank { "—" }}", color = NcColors.textTertiary, fontSize = NcText.xs)
            Text("到期 ${JsonX.s(c, "expireDate")}", color = NcColors.textTertiary, fontSize = NcText.xs)
        }
    }
}
