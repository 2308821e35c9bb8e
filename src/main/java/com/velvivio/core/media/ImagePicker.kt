/*
 * Wraps the system visual-media picker in a Compose launcher limited to images and returns a
 * function that opens it; only a non-null Uri reaches onPicked.
 */
package com.velvivio.core.media

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

/**
 * Launcher-backed image picker：
 *  - PickVisualMedia + ImageOnly：只选图片。
 *  - 拿不到 Uri（用户取消）= 视作用户取消，静默。
 */
@Composable
fun rememberImagePicker(onPicked: (Uri) -> Unit): () -> Unit {
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> uri?.let(onPicked) }
    // Each call of the returned lambda starts a new image-only picker request.
    return { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}
