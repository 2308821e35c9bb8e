/*
 * Renders the required-materials section of the driver verification form inside a column: a
 * heading, a hint line, then a photo grid over the VERIFY_REQUIRED slots. Tapping a slot stores
 * its key in pendingSlot before picker runs, so the picker result can later be routed to that
 * slot; the grid receives uploading's current value.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle

@Suppress("FunctionName")
@Composable
fun ColumnScope.DriverVerifyMaterials(
  photos: SnapshotStateMap<String, String>,
  picker: () -> Unit,
  uploading: MutableState<String>,
  pendingSlot: MutableState<String>,
) {
  Text("必传材料", style = NcTextStyle.h2)
  Spacer(Modifier.height(4.dp))
  Text("身份证正反面、驾驶证正副页缺一不可；照片需清晰、四角完整、无反光。",
    color = NcColors.textTertiary, fontSize = NcText.xs)

  // The tap lambda is remembered per picker, so it is rebuilt only when picker changes;
  // pendingSlot is written through the captured MutableState, so it needs no key.
  Spacer(Modifier.height(10.dp))
  // Remember which slot was tapped so the picker result lands in it
  PhotoGrid(VERIFY_REQUIRED, photos,
    uploading.value,
    remember(picker) { { key: String -> pendingSlot.value = key; picker() } })

}
