/*
 * Uploads the picked image under the "weighing" category with the session token, stores any
 * non-blank returned URL, shows a toast for a blank URL or any thrown error, then clears
 * uploading.
 */
package com.velvivio.app.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.media.ImageUpload
import com.velvivio.core.ui.toast

internal suspend fun pickSlipImage(
    context: Context,
    uri: Uri,
    state: UserAppState,
    imageUrl: MutableState<String>,
    uploading: MutableState<Boolean>,
) {
    runCatching {
        ImageUpload.pickAndUpload(context, uri, state.session.token, "weighing")
    }.onSuccess { url ->
        if (url.isNotBlank()) {
            imageUrl.value = url
        } else {
            toast(context, "上传未返回地址")
        }
    }.onFailure { toast(context, it.message ?: "图片上传失败") }
    uploading.value = false
}
