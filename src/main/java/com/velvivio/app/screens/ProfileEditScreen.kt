/*
 * Composable screen for editing the nickname and avatar. Local state starts from app.session, then
 * a one-time server fetch overwrites any non-blank field. Picking an image passes the avatar and
 * uploading states to onImagePicked, and Save passes the nickname, avatar and saving states to
 * onSaveClick. The raw MutableState objects are kept beside their delegates so those helpers can
 * read and write them.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velvivio.app.LocalApp
import com.velvivio.core.media.rememberImagePicker
import com.velvivio.core.ui.NcAvatar
import com.velvivio.core.ui.NcButton
import com.velvivio.core.ui.NcButtonVariant
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcFormRow
import com.velvivio.core.ui.NcInput
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcTopBar

// 资料编辑页：改昵称和头像。
@Composable
fun ProfileEditScreen() {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember seeds from the session only on first composition, so later session changes do not
    // reset the edited value.
    val nicknameState = remember { mutableStateOf(app.session.nickname) }
    var nickname by nicknameState
    val avatarState = remember { mutableStateOf(app.session.avatar) }
    var avatar by avatarState
    val savingState = remember { mutableStateOf(false) }
    // Declared as val delegates, so this composable only reads saving and uploading; the helpers
    // change them through the state objects.
    val saving by savingState
    val uploadingState = remember { mutableStateOf(false) }
    val uploading by uploadingState

    // 头像选图
    val pickAvatar = rememberImagePicker(onPicked = { uri -> onImagePicked(scope, uploadingState, context, app, avatarState, uri) })

    // 载入服务端资料，非空字段覆盖本地值
    LaunchedEffect(Unit) {
        // runCatching turns a failed fetch into null, which keeps the session values; the Unit key
        // runs this once per entry into composition.
        runCatching { app.repo.profile() }.getOrNull()?.let { p ->
            if (p.nickname.isNotBlank()) nickname = p.nickname
            if (p.avatar.isNotBlank()) avatar = p.avatar
        }
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("编辑资料", onBack = { app.pop() })
        Column(Modifier.padding(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NcCard {
                NcFormRow("头像")          // 先显示小圆预览，再下面一个选图按钮
                // A blank nickname falls back to "你" so first() never sees an empty string, and a
                // blank avatar becomes a null URL.
                NcAvatar(letter = (nickname.ifBlank { "你" }).first(), size = 56.dp, imageUrl = avatar.takeIf { it.isNotBlank() })
                NcButton(if (uploading) "上传中…" else "选择图片", variant = NcButtonVariant.Ghost,
                    onClick = { if (!uploading) pickAvatar() })
                NcInput(nickname, { nickname = it }, label = "昵称")
            }
            NcPrimaryButton("保存", onClick = { onSaveClick(context, scope, nicknameState, savingState, app, avatarState) },
                modifier = Modifier.fillMaxWidth(), loading = saving)
        }
    }
}
