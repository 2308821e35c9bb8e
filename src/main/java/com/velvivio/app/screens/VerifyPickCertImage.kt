/*
 * Uploads the picked image under "healthcert" with the session token, then stores the returned URL
 * or shows a toast.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.media.ImageUpload
import com.velvivio.core.ui.toast

suspend fun verifyPickCertImage(
  ctx: android.content.Context,
  uri: android.net.Uri,
  state: UserAppState,
  imageUrl: MutableState<String>,
  uploading: MutableState<Boolean>,
) {
  // runCatching catches any upload exception, so the reset below still runs.
  runCatching {
    ImageUpload.pickAndUpload(ctx, uri, state.session.token, "healthcert")
  }.onSuccess { url ->
    if (url.isBlank()) toast(ctx, "上传未返回地址") else imageUrl.value = url
  }.onFailure { toast(ctx, it.message ?: "图片上传失败") }
  // Runs on success, blank URL and failure alike.
  uploading.value = false
}
