package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.text.input.KeyboardType
import com.velvivio.app.LocalApp
import com.velvivio.app.Screen
import com.velvivio.core.auth.OneClickLogin
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val ROLES = listOf("DRIVER" to "司机", "DEMANDER" to "货主", "INTERMEDIARY" to "中介")

/** 身份选择 */
@Composable
private fun RoleRow(role: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(NcSpace.md)) {
        ROLES.forEach { (k, v) -> FilterChip(role.value == k, { role.value = k }, { Text(v) }) }
    }
}

/** 手机号 + 验证码（带倒计时）输入 */
@Composable
private fun PhoneCodeFields(phone: MutableState<String>, code: MutableState<String>, countdown: MutableState<Int>, onSend: () -> Unit) {
    LaunchedEffect(countdown.value) { if (countdown.value > 0) { delay(1000); countdown.value-- } }
    NcField("手机号", phone.value, { phone.value = it }, keyboardType = KeyboardType.Phone)
    Row(verticalAlignment = Alignment.CenterVertically) {
        NcField("验证码", code.value, { code.value = it }, modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number)
        TextButton(onClick = onSend, enabled = countdown.value == 0) {
            Text(if (countdown.value > 0) "${countdown.value}s" else "获取验证码", color = NcColors.accentInk)
        }
    }
}

/** 登录：本机号码一键登录 / 验证码 / 密码 */
@Composable
fun LoginScreen() {
    val state = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf(if (OneClickLogin.available) 0 else 1) }
    val role = remember { mutableStateOf("DRIVER") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val countdown = remember { mutableStateOf(0) }
    val agreed = remember { mutableStateOf(false) }
    val needAgree = remember { mutableStateOf(false) }
    val noOneClick = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }

    fun submit(block: suspend () -> Unit) {
        if (!agreed.value) { needAgree.value = true; return }
        loading.value = true
        scope.launch { block(); loading.value = false }
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("登录", { state.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(NcSpace.lg)) {
            RoleRow(role)
            when (mode.value) {
                0 -> NcPrimaryButton("本机号码一键登录", {
                    if (!OneClickLogin.available) noOneClick.value = true
                    else submit { loginOneClick(state, role, context, mode, loading) }
                }, Modifier.fillMaxWidth())
                1 -> {
                    PhoneCodeFields(phone, code, countdown) {
                        if (phone.value.isBlank()) toast(context, "请输入手机号") else scope.launch { sendLoginCode(state, phone, context, countdown) }
                    }
                    NcPrimaryButton("登录", {
                        if (phone.value.isBlank() || code.value.isBlank()) toast(context, "请输入手机号和验证码")
                        else submit {
                            runCatching { state.repo.loginByCode(phone.value, code.value, role.value) }
                                .onSuccess { state.onLoggedIn(state.session.role.ifBlank { role.value }) }
                                .onFailure { toast(context, it.message ?: "登录失败") }
                        }
                    }, Modifier.fillMaxWidth())
                }
                else -> {
                    NcField("手机号", phone.value, { phone.value = it }, keyboardType = KeyboardType.Phone)
                    NcField("密码", password.value, { password.value = it }, keyboardType = KeyboardType.Password)
                    NcPrimaryButton("登录", {
                        if (phone.value.isBlank() || password.value.isBlank()) toast(context, "请输入手机号和密码")
                        else submit {
                            runCatching { state.repo.loginByPassword(phone.value, password.value) }
                                .onSuccess { state.onLoggedIn(state.session.role.ifBlank { role.value }) }
                                .onFailure { toast(context, it.message ?: "登录失败") }
                        }
                    }, Modifier.fillMaxWidth())
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(NcSpace.md)) {
                listOf(0 to "一键登录", 1 to "验证码登录", 2 to "密码登录").filter { it.first != mode.value }.forEach { (m, label) ->
                    TextButton({ mode.value = m }) { Text(label, color = NcColors.accentInk, fontSize = NcText.sm) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(agreed.value, { agreed.value = it })
                Text("我已阅读并同意《用户协议》《隐私政策》", color = NcColors.textSecondary, fontSize = NcText.sm)
            }
            NcSecondaryButton("注册新账号", { state.push(Screen.Register) }, Modifier.fillMaxWidth())
        }
    }
    if (needAgree.value) AlertDialog(
        onDismissRequest = { needAgree.value = false },
        confirmButton = { TextButton({ needAgree.value = false }, content = LoginLabels.gotItLabel) },
        title = LoginLabels.agreeFirstTitle,
        text = LoginLabels.agreeFirstText,
    )
    if (noOneClick.value) AlertDialog(
        onDismissRequest = { noOneClick.value = false },
        confirmButton = { TextButton({ noOneClick.value = false; mode.value = 1 }, content = LoginLabels.codeLoginLabel) },
        dismissButton = { TextButton({ noOneClick.value = false }, content = LoginLabels.cancelLabel) },
        title = LoginLabels.oneClickUnavailableTitle,
        text = LoginLabels.oneClickUnavailableText,
    )
}

/** 注册：手机号 + 验证码 + 密码 + 昵称 + 身份 */
@Composable
fun RegisterScreen() {
    val state = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val role = remember { mutableStateOf("DRIVER") }
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    val countdown = remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("注册", { state.pop() })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(NcSpace.lg)) {
            RoleRow(role)
            PhoneCodeFields(phone, code, countdown) {
                if (phone.value.isBlank()) toast(context, "请输入手机号") else scope.launch { sendRegisterCode(state, phone, context, countdown) }
            }
            NcField("设置密码（可选）", password.value, { password.value = it }, keyboardType = KeyboardType.Password)
            NcField("昵称", nickname.value, { nickname.value = it })
            Spacer(Modifier.height(NcSpace.xs))
            NcPrimaryButton("注册", {
                if (phone.value.isBlank() || code.value.isBlank()) toast(context, "请输入手机号和验证码")
                else scope.launch {
                    runCatching { state.repo.register(phone.value, password.value.ifBlank { null }, code.value, role.value, nickname.value) }
                        .onSuccess { state.session.phone = phone.value; state.onLoggedIn(state.session.role.ifBlank { role.value }) }
                        .onFailure { toast(context, it.message ?: "注册失败") }
                }
            }, Modifier.fillMaxWidth())
        }
    }
}
