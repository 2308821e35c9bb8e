/*
 * Draws the submit button for the health-certificate form. It checks the inputs, sends them
 * through the repository in a coroutine, then clears the form and reloads the screen data. The
 * saving flag disables the button and changes its label while the request runs. Form fields and
 * load-state holders are shared with the rest of the screen through the MutableState fields.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.data.ProfileInfo
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 提交按钮 */
class VerifyScreenSubmitButton(
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val certNo: MutableState<String>,
    private val expireDate: MutableState<String>,
    private val imageUrl: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val certType: MutableState<String>,
    private val issueDate: MutableState<String>,
    private val profile: MutableState<ProfileInfo?>,
    private val remark: MutableState<String>,
    private val showForm: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val certs: MutableState<List<JsonObject>>,
    private val verify: MutableState<JsonObject?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Checks run in order and stop at the first failure, so one tap shows one toast; the issue
        // date is not checked.
        TextButton(enabled = !saving.value, onClick = {
            if (certNo.value.isBlank()) {
                toast(context, "请填写证件编号"); return@TextButton
            }
            if (!isDateLike(expireDate.value)) {
                toast(context, "到期日期格式应为 2027-11-08"); return@TextButton
            }
            if (imageUrl.value.isBlank()) {
                toast(context, "请上传证件照片"); return@TextButton
            }
            saving.value = true
            scope.launch {
                // Exceptions thrown by the request go to onFailure and do not reach the scope.
                runCatching {
                    state.repo.submitHealthCert(
                        mapOf(
                            "certType" to certType.value,
                            "certNo" to certNo.value.trim(),
                            "issueDate" to issueDate.value.trim(),
                            "expireDate" to expireDate.value.trim(),
                            "imageUrl" to imageUrl.value,
                            "driverName" to (profile.value?.nickname ?: state.session.nickname),
                            "remark" to remark.value.trim()
                        )
                    )
                }.onSuccess {
                    toast(context, "已提交，等待平台核验")
                    showForm.value = false
                    certNo.value = ""
                    issueDate.value = ""
                    expireDate.value = ""
                    imageUrl.value = ""
                    remark.value = ""
                    // The reload runs only on success, after the fields are cleared, so the screen
                    // shows the new submission.
                    verifyScreenLoad(loading, error, state, profile, certs, verify)
                }.onFailure { e -> toast(context, e.message ?: "提交失败") }
                // Reset after either outcome, so the button works again.
                saving.value = false
            }
        }) { Text(if (saving.value) "提交中…" else "提交", color = NcColors.accentInk) }
    }
}
