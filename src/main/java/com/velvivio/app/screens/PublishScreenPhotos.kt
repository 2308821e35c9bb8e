/*
 * Renders the cargo-photo section of the publish screen from a shared list of photo URLs and an
 * upload flag. Tapping a thumbnail removes its URL. An add tile appears while fewer than three
 * photos exist and calls pickPhoto unless an upload is running. Because photos and uploadingPhoto
 * are Compose state, changes made by pickPhotoUpload redraw this section.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle

/** 发布页·货物照片 */
internal class PublishScreenPhotos(
    private val photos: SnapshotStateList<String>,
    private val pickPhoto: () -> Unit,
    private val uploadingPhoto: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension, this must be called inside a Column, so the texts and spacers
     * stack vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Text("货物照片", style = NcTextStyle.h2)
        Spacer(Modifier.height(4.dp))
        Text("最多 3 张，帮助司机判断装卸条件", color = NcColors.textTertiary, fontSize = NcText.xs)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Iterating reads the state list, so adding or removing URLs recomposes the row.
            // Removal by value drops the first equal URL, so duplicate URLs disappear one per tap.
            photos.forEach { url ->
                val photoModifier = Modifier
                    .width(72.dp).height(72.dp)
                    .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.md))
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = photoModifier.clickable { photos.remove(url) },
                    contentScale = ContentScale.Crop,
                )
            }
            // With 2 photos the tile shows; at 3 it hides, which matches the limit in the hint
            // text.
            if (photos.size < 3) {
                Box(
                    Modifier.width(72.dp).height(72.dp)
                        .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.md))
                        .clickable(enabled = !uploadingPhoto.value) { pickPhoto() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The flag sets the label and its size, so the same state both blocks clicks
                    // and shows progress.
                    Text(
                        if (uploadingPhoto.value) "上传中" else "＋",
                        color = NcColors.textDisabled,
                        fontSize = if (uploadingPhoto.value) NcText.xs else NcText.xl,
                    )
                }
            }
        }
    }

}
