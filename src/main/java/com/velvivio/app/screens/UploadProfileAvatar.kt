/*
 * Handles a picked avatar image. onImagePicked raises the uploading flag and launches
 * uploadProfileAvatar. That function uploads the image with the session token and puts the
 * returned URL into the avatar state without saving the profile. The flag is cleared after either
 * outcome.
 */
package com.velvivio.app.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.media.ImageUpload
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 选图后：置上传中，再在 scope 里上传 */
internal fun onImagePicked(scope: CoroutineScope, uploadingAvatar: MutableState<Boolean>, context: Context, state: UserAppState, avatar: MutableState<String>, uri: Uri) {
    uploadingAvatar.value = true
    scope.launch { uploadProfileAvatar(context, uri, state, avatar, uploadingAvatar) }
}

internal suspend fun uploadProfileAvatar(
    context: Context,
    uri: Uri,
    state: UserAppState,
    avatar: MutableState<String>,
    uploadingAvatar: MutableState<Boolean>,
) {
    runCatching { ImageUpload.pickAndUpload(context, uri, state.session.token, "avatar") }
        .onSuccess { url ->
            if (url.isBlank()) {
                toast(context, "上传成功但未返回地址")
            } else {
                avatar.value = url
                toast(context, "头像已上传，记得保存")
            }
        }
        .onFailure { toast(context, it.message ?: "头像上传失败") }
    uploadingAvatar.value = false
}
