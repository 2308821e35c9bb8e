/*
 * Uploads a picked image into one verification photo slot and, for the ID card front, tries OCR to
 * fill the name and ID number. A non-blank upload URL is stored in photos[slot]; OCR results only
 * fill fields that are still blank, so typed values are never overwritten. ocrBusy is raised only
 * around the OCR call, and uploading is cleared whatever the outcome.
 */
package com.velvivio.app.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.velvivio.app.UserAppState
import com.velvivio.core.media.ImageUpload
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.toast

internal suspend fun pickVerifyPhoto(
  context: Context, uri: Uri, state: UserAppState,
  photos: SnapshotStateMap<String, String>, slot: String,
  realName: MutableState<String>, idCardNo: MutableState<String>,
  ocrBusy: MutableState<Boolean>, uploading: MutableState<String>,
) {
  runCatching { ImageUpload.pickAndUpload(context, uri, state.session.token, "verify") }
    .onSuccess { url ->
      if (url.isBlank()) {
        // A blank URL is treated as a failed upload: the slot keeps its previous photo.
        toast(context, "上传成功但未返回地址，请重试")
      } else {
        photos[slot] = url
        // Only the ID card front is sent to OCR, and only while a field is still empty
        if (slot == "idCardFront" && (realName.value.isBlank() || idCardNo.value.isBlank())) {
          ocrBusy.value = true
          runCatching { state.repo.ocrIdCard(url) }
            .onSuccess { ocr ->
              val n = JsonX.s(ocr, "name")
              val no = JsonX.s(ocr, "idCardNo")
              // Blankness is checked again after the suspend call, so a value entered while OCR
              // ran is kept.
              if (n.isNotBlank() && realName.value.isBlank()) realName.value = n
              if (no.isNotBlank() && idCardNo.value.isBlank()) idCardNo.value = no
              if (n.isNotBlank() || no.isNotBlank()) toast(context, "已自动识别身份证信息")
            }
          // An OCR failure is swallowed by runCatching with no toast; ocrBusy is reset either way.
          ocrBusy.value = false
        }
      }
    }
    .onFailure { toast(context, it.message ?: "上传失败") }
  // Reached after both success and failure, since runCatching catches the exception.
  uploading.value = ""
}
