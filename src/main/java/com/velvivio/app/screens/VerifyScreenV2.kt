/*
 * Shows the profile and verification page. VerifyScreen owns all mutable state, fetches data
 * through state.repo and hands values plus change callbacks to the stateless ProfileVerifyScreen,
 * which only lays them out. Data flows one way from the repository into remembered state and down
 * as parameters. User actions flow back up as lambdas that edit that state or launch load() again
 * in the remembered coroutine scope. A load runs on first composition, on refresh and after the
 * confirm dialog is accepted, and upload failures report through the same shared message.
 */
package com.velvivio.app.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.data.ProfileInfo
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.input.KeyboardType
import com.velvivio.core.media.rememberImagePicker
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle
import com.velvivio.core.ui.StatusText
import com.velvivio.core.ui.TagTone
import kotlinx.coroutines.launch

@Composable
fun VerifyScreenV2(state: UserAppState, onBack: () -> Unit) {
    // All screen state lives in remember blocks, so it survives recomposition but resets when the
    // screen leaves composition; ProfileVerifyScreen never writes it directly, only through the
    // callbacks passed below.
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf("") }
    var verifyProfile by remember { mutableStateOf<ProfileInfo?>(null) }
    var jobs by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var verifyResult by remember { mutableStateOf<JsonObject>(JsonObject()) }
    var uploading by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var certUrl by remember { mutableStateOf("") }
    var certName by remember { mutableStateOf("") }
    var idNumber by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Fetches the profile, the health certificate jobs and, for drivers, verification info, one
    // after another. A failing profile call leaves verifyProfile null and its error in message, and
    // a failing verifyInfo falls back to an empty JsonObject. A failing healthCerts call reaches the
    // catch, where its message becomes message, or a fallback text when the exception has none.
    suspend fun load() {
        loading = true; message = ""
        try {
            verifyProfile = runCatching { state.repo.profile() }.onFailure { message = it.message ?: "加载失败" }.getOrNull()
            jobs = state.repo.healthCerts()

            // The role match ignores case, so "driver" also fetches verifyInfo; other roles keep
            // whatever verifyResult already holds.
            if (state.role.equals("DRIVER", true)) {
                verifyResult = runCatching { state.repo.verifyInfo() }.getOrDefault(JsonObject())
            }
        } catch (e: Throwable) { message = e.message ?: "加载失败" }
        // Reset after the try/catch so the spinner clears whether the fetch succeeded or threw.
        loading = false
    }

    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // The full-screen spinner shows only before any profile exists; later refreshes keep the
    // loaded page on screen while loading is true.
    if (loading && verifyProfile == null) {
        Loading()
        return
    }

    ProfileVerifyScreen(
        profile = verifyProfile,
        healthCertJobs = jobs,
        verifyResult = verifyResult,
        role = state.role,
        message = message,
        uploading = uploading,
        picking = picking,
        showConfirm = showConfirm,
        confirmCertUrl = certUrl,
        confirmCertName = certName,
        verifyIdNumber = idNumber,
        verifyPhone = phone,
        verifyEmail = email,
        verifyAddress = address,
        submitting = submitting,
        onVerifyIdNumberChange = { idNumber = it },
        onVerifyPhoneChange = { phone = it },
        onVerifyEmailChange = { email = it },
        onVerifyAddressChange = { address = it },
        onVerifySubmit = { if (idNumber.isNotBlank()) showConfirm = true },
        onVerifyConfirmDismiss = { showConfirm = false },
        onVerifyConfirmConfirm = {
            showConfirm = false
            scope.launch { load() }
        },
        onPickHealthCert = { uri ->
            uploading = true
            scope.launch {
                // uploading is cleared after the call whether it succeeds or fails; a success
                // leaves message as it was.
                runCatching { com.velvivio.core.media.ImageUpload.pickAndUpload(context, uri, state.session.token, "healthcert") }
                    .onFailure { message = it.message ?: "上传失败" }
                uploading = false
            }
        },
        onRefresh = { scope.launch { load() } },
        onBack = onBack,
    )
}

@Composable
private fun ProfileVerifyScreen(
    profile: ProfileInfo?,
    healthCertJobs: List<JsonObject>,
    verifyResult: JsonObject,
    role: String?,
    message: String,
    uploading: Boolean,
    picking: Boolean,
    showConfirm: Boolean,
    confirmCertUrl: String,
    confirmCertName: String,
    verifyIdNumber: String,
    verifyPhone: String,
    verifyEmail: String,
    verifyAddress: String,
    submitting: Boolean,
    onVerifyIdNumberChange: (String) -> Unit,
    onVerifyPhoneChange: (String) -> Unit,
    onVerifyEmailChange: (String) -> Unit,
    onVerifyAddressChange: (String) -> Unit,
    onVerifySubmit: () -> Unit,
    onVerifyConfirmDismiss: () -> Unit,
    onVerifyConfirmConfirm: () -> Unit,
    onPickHealthCert: (Uri) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    val isDriver = role.equals("DRIVER", true)
    // Verified when verifyInfo reports phoneVerified true or any job has status APPROVED. For
    // example, phoneVerified false with jobs PENDING and APPROVED still gives true, while an empty
    // result with no jobs gives false.
    val verified = verifyResult["phoneVerified"]?.asBoolean == true || healthCertJobs.any { JsonX.s(it, "status") == "APPROVED" }

    // Reached when the profile fetch failed or returned nothing. The refresh button reruns load(),
    // and any error text shows above the spinner.
    if (profile == null) {
        Column(Modifier.fillMaxSize()) {
            Header("个人中心", leading = { Back(onBack) }, trailing = { SmallBtn("刷新", onRefresh) })
            if (message.isNotBlank()) TextMessage(message)
            Loading()
        }
        return
    }

    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            // Drivers get the verification title, everyone else the profile title; both header
            // buttons trigger the same reload.
            Header(if (isDriver) "认证" else "个人中心",
                leading = { Back(onBack) },
                trailing = { SmallBtn("状态", onRefresh) })
        }
        // Profile header
        item {
            Card {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Box(Modifier.size(64.dp).background(Brush.linearGradient(listOf(ProfileHeaderColors.Primary, ProfileHeaderColors.Secondary)), RoundedCornerShape(32.dp)), contentAlignment = Alignment.Center) {
                        // The avatar shows the first character of displayName; an empty name
                        // leaves the circle blank.
                        Text(profile.displayName.take(1), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(profile.displayName, color = ProfileHeaderColors.Text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Box(
                            Modifier.semantics { contentDescription = "profile_role_${role.orEmpty().lowercase()}" },
                        ) { Pill(roleLabel(role)) }
                    }
                }
            }
        }
        // Verification status
        item {
            VerifyStatusCard(isDriver, verified, verifyResult, healthCertJobs)
        }
        // Verification form (driver)
        if (isDriver) {
            // The form appears only for drivers; its submit opens the confirm dialog only when the
            // ID number is not blank.
            item {
                VerifyForm(verifyIdNumber, verifyPhone, verifyEmail, verifyAddress,
                    submitting, message, onVerifyIdNumberChange, onVerifyPhoneChange,
                    onVerifyEmailChange, onVerifyAddressChange, onVerifySubmit)
            }
        }
        // Health cert upload
        item {
            HealthCertUpload(uploading, picking, onPickHealthCert)
        }
        // Recent health cert jobs
        if (healthCertJobs.isNotEmpty()) {
            item { RecentHealthCerts(healthCertJobs) }
        }
        // Messages containing 成功 are listed at the bottom; error texts too for non-drivers, whose
        // page has no verification form to show them.
        if (message.isNotBlank() && (message.contains("成功") || !isDriver)) item { TextMessage(message) }
        item { Spacer(Modifier.height(20.dp)) }
    }

    // Composed only while showConfirm is true. A submit with a non-blank ID number sets it, and
    // either dialog button clears it. It echoes the typed fields back before the reload.
    if (showConfirm) {
        VerifyConfirm(onVerifyConfirmDismiss, onVerifyConfirmConfirm,
            verifyIdNumber, verifyPhone, verifyEmail, verifyAddress,
            confirmCertUrl, confirmCertName)
    }
}

// ── Small building blocks of the page above, drawn with the shared Nc components ──

private object ProfileHeaderColors { val Primary = NcColors.primary; val Secondary = NcColors.primaryDeep; val Text = NcColors.ink }

private val ProfileInfo.displayName: String get() = nickname.ifBlank { phone }

private fun roleLabel(role: String?): String = Fmt.roleName(role.orEmpty())

@Composable private fun Loading() = NcLoading()

@Composable private fun Card(content: @Composable ColumnScope.() -> Unit) = NcCard(content = content)

@Composable private fun Pill(text: String) = NcTag(text, TagTone.Outline)

@Composable private fun Back(onBack: () -> Unit) = TextButton(onClick = onBack) { Text("返回", color = NcColors.accentInk) }

@Composable private fun SmallBtn(text: String, onClick: () -> Unit) = TextButton(onClick = onClick) { Text(text, color = NcColors.accentInk, fontSize = NcText.sm) }

@Composable private fun TextMessage(message: String) = Text(message, color = NcColors.textSecondary, fontSize = NcText.sm, modifier = Modifier.padding(horizontal = NcSpace.page))

@Composable
private fun Header(title: String, leading: @Composable () -> Unit, trailing: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().background(NcColors.bgCard).padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        leading(); Text(title, style = NcTextStyle.h2, modifier = Modifier.weight(1f)); trailing()
    }
}

@Composable
private fun VerifyStatusCard(isDriver: Boolean, verified: Boolean, verifyResult: JsonObject, jobs: List<JsonObject>) {
    val status = JsonX.s(verifyResult, "status")
    NcCard {
        Text(if (verified) "已认证" else if (isDriver && status.isNotBlank()) StatusText.label(status) else "未认证", style = NcTextStyle.h2)
        Text("健康证 ${jobs.size} 份", color = NcColors.textTertiary, fontSize = NcText.xs)
    }
}

@Composable
private fun VerifyForm(
    idNumber: String, phone: String, email: String, address: String, submitting: Boolean, message: String,
    onIdNumber: (String) -> Unit, onPhone: (String) -> Unit, onEmail: (String) -> Unit, onAddress: (String) -> Unit, onSubmit: () -> Unit,
) {
    NcCard {
        Text("实名认证", style = NcTextStyle.h2)
        NcField("身份证号", idNumber, onIdNumber)
        NcField("手机号", phone, onPhone, keyboard = KeyboardType.Phone)
        NcField("邮箱", email, onEmail)
        NcField("地址", address, onAddress)
        if (message.isNotBlank() && !message.contains("成功")) Text(message, color = NcColors.error, fontSize = NcText.xs)
        Spacer(Modifier.height(8.dp))
        NcPrimaryButton("提交认证", onSubmit, Modifier.fillMaxWidth(), loading = submitting)
    }
}

@Composable
private fun HealthCertUpload(uploading: Boolean, picking: Boolean, onPick: (Uri) -> Unit) {
    val pick = rememberImagePicker(onPick)
    NcCard {
        Text("上传健康证", style = NcTextStyle.h2)
        Spacer(Modifier.height(8.dp))
        NcSecondaryButton(if (uploading) "上传中" else "选择照片", pick, Modifier.fillMaxWidth(), loading = uploading || picking)
    }
}

@Composable
private fun RecentHealthCerts(jobs: List<JsonObject>) {
    NcCard {
        Text("最近提交", style = NcTextStyle.h2)
        jobs.forEach { Spacer(Modifier.height(8.dp)); CertRow(it) }
    }
}

@Composable
private fun VerifyConfirm(
    onDismiss: () -> Unit, onConfirm: () -> Unit, idNumber: String, phone: String, email: String, address: String,
    certUrl: String, certName: String,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("确认提交") },
        text = {
            Column {
                listOf("身份证号" to idNumber, "手机号" to phone, "邮箱" to email, "地址" to address, "证件" to certName.ifBlank { certUrl })
                    .forEach { (k, v) -> NcInfoRow(k, v) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("确认", color = NcColors.accentInk) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = NcColors.textSecondary) } },
        containerColor = NcColors.bgCard,
    )
}
