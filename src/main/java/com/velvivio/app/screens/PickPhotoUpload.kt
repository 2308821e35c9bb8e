/*
 * Uploads one picked image with the session token and appends the returned URL to the shared photo
 * list if it is not blank; a blank result or an exception becomes a toast.
 */
package com.velvivio.app.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velvivio.app.UserAppState
import com.velvivio.core.media.ImageUpload
import com.velvivio.core.ui.toast

/** 上传所选照片并追加到发布照片列表（失败则提示） */
suspend fun pickPhotoUpload(
    context: Context,
    uri: Uri,
    state: UserAppState,
    photos: SnapshotStateList<String>,
    uploadingPhoto: MutableState<Boolean>,
) {
    runCatching {
        ImageUpload.pickAndUpload(context, uri, state.session.token, "demand")
    }.onSuccess { url ->
        if (url.isNotBlank()) photos.add(url) else toast(context, "上传未返回地址")
    }.onFailure { toast(context, it.message ?: "图片上传失败") }
    // Runs after success and failure alike, which re-enables the add tile in PublishScreenPhotos.
    uploadingPhoto.value = false
}
