/*
 * Builds the profile-related screens: an editor for the user's own profile, a feedback form, and
 * thin wrappers that hand other routes to their page composables. Each form keeps its edits in
 * local Compose state, seeded from `app.session`. On submit it validates the input in the UI, sets
 * a busy flag and launches a suspend helper on the screen's coroutine scope. That helper receives
 * the flag's state, so clearing the busy state is left to the launched work.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import com.velvivio.app.LocalApp
import com.velvivio.core.media.rememberImagePicker
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTopBar
import com.velvivio.core.ui.toast
import kotlinx.coroutines.launch

@Composable
fun MyInfoScreen() {
    ProfileEditScreenLegacy()
}

@Composable
fun ProfileEditScreenLegacy() {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `remember` reads the session only on first composition, so later session changes do not
    // overwrite edits while this screen stays composed.
    val nameState = remember { mutableStateOf(app.session.nickname) }
    var name by nameState
    val avatarState = remember { mutableStateOf(app.session.avatar) }
    // The session keeps no gender or birthday, so both start blank and stay on this page.
    var gender by remember { mutableStateOf("") }
    var birthday by remember { mutableStateOf("") }
    // Upload and save have separate flags, so an avatar upload in progress does not disable
    // saving, and a save does not block changing the avatar.
    val uploadingAvatarState = remember { mutableStateOf(false) }
    var uploadingAvatar by uploadingAvatarState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState

    // The flag is set before launching, so the row is disabled on the very next frame. After that,
    // only the upload helper, through `uploadingAvatarState`, can clear it.
    val pickAvatarFile = rememberImagePicker { uri ->
        uploadingAvatar = true
        scope.launch { uploadProfileAvatar(context, uri, app, avatarState, uploadingAvatarState) }
    }

    // The labelled lambda lets `return@save` leave only this lambda.
    val profileEditSave: () -> Unit = save@{
        // Whitespace-only names such as "   " count as blank. The early return leaves `saving`
        // false, so both save controls stay enabled.
        if (name.isBlank()) {
            toast(context, "昵称不能为空")
            return@save
        }
        saving = true
        scope.launch { saveProfileEdit(app, nameState, avatarState, context, savingState) }
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        // The top-bar text and the bottom button both call the same lambda, and both are disabled
        // while `saving` is true, which prevents a second concurrent save.
        NcTopBar("我的信息", { app.pop() }, actions = {
            Text("保存", color = NcColors.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(enabled = !saving, onClick = { profileEditSave() }).padding(horizontal = 12.dp))
        })
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(NcSpace.page),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .background(NcColors.bgCard, RoundedCornerShape(NcRadius.card))
                    .border(1.dp, NcColors.lineSoft, RoundedCornerShape(NcRadius.card))
                    .clickable(enabled = !uploadingAvatar, onClick = { pickAvatarFile() })
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(NcColors.primarySoft),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null or blank URL falls back to the initial, drawn at the box's own 64dp
                    // size so both variants fill the circle alike.
                    if (avatarState.value.isNotBlank()) {
                        AsyncImage(ImageRequest.Builder(LocalPlatformContext.current).data(avatarState.value).build(), null, contentScale = ContentScale.Crop, modifier = Modifier.matchParentSize())
                    } else {
                        Text(name.take(1).ifBlank { "牛" }, color = NcColors.accentInk, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Text(
                    if (uploadingAvatar) "头像上传中..." else "点击更换头像",
                    color = NcColors.textPri,
                    fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    fontWeight = FontWeight.Medium,
                )
            }
            NcField("姓名", name) { name = it }
            NcCard {
                Text("性别", color = NcColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The stored value is the English key and the label is only for display. If
                    // the session holds a value outside these three keys, no chip shows as active
                    // until one is tapped.
                    listOf("male" to "男", "female" to "女", "other" to "其他").forEach { (value, label) ->
                        val active = gender == value
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(NcRadius.button))
                                .background(if (active) NcColors.primary else NcColors.primarySoft)
                                .clickable { gender = value }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) { Text(label, Modifier.weight(1f), color = if (active) NcColors.white else NcColors.textPri) }
                    }
                }
            }
            // The empty `onChange` together with `readOnly` means the shown number always comes
            // from the session and cannot be edited here.
            NcCard { NcField("手机号", app.session.phone, {}, readOnly = true); Text("手机号，不可修改", color = NcColors.textTertiary, fontSize = 12.sp) }
            NcCard {
                Text("生日", color = NcColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.fillMaxWidth())
                // The chosen date stays in local state and leaves the screen only when the save
                // lambda passes `birthday` on.
                NcField("", birthday, { birthday = it }, placeholder = "yyyy-MM-dd")
            }
            NcSecondaryButton(text = if (saving) "保存中..." else "保存修改", onClick = profileEditSave, modifier = Modifier.fillMaxWidth(), disabled = saving)
        }
    }
}

@Composable
fun FeedbackScreen() {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contentState = remember { mutableStateOf("") }
    var content by contentState
    // The contact field is prefilled with the session phone but can be freely edited. Unlike the
    // content, it is not checked before submitting.
    val contactState = remember { mutableStateOf(app.session.phone) }
    var contact by contactState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState

    val feedbackSubmit: () -> Unit = submit@{
        // The check counts characters of the raw string, so "abcd" (length 4) is rejected, while
        // four spaces plus a letter passes.
        if (content.length < 5) {
            toast(context, "请至少输入 5 个字")
            return@submit
        }
        submitting = true
        // Only FeedbackSubmitAction, through `submittingState`, resets `submitting`.
        scope.launch { FeedbackSubmitAction(app, contentState, contactState, context, submittingState).submit() }
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("帮助与反馈", { app.pop() })
        Column(Modifier.padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NcCard {
                NcField("问题描述", content, { content = it }, placeholder = "请描述你遇到的问题或建议", singleLine = false)
                Spacer(Modifier.height(10.dp))
                NcField("联系方式", contact, { contact = it }, keyboardType = KeyboardType.Phone)
            }
            // The button is disabled while `submitting` is true, so repeated taps cannot launch a
            // second submission before the first one clears the flag.
            NcPrimaryButton("提交反馈", feedbackSubmit, Modifier.fillMaxWidth(), disabled = submitting)
        }
    }
}
