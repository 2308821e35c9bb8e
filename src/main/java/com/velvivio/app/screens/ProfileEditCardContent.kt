/*
 * Draws the body of the profile-edit card inside a column: an avatar tile with a status line, a
 * nickname field and a read-only phone row. Avatar, nickname and upload state are MutableStates
 * owned by the caller. The tile only calls pickAvatar, and while uploadingAvatar is true it is
 * disabled and the hint shows the uploading text. When no avatar URL is set, the tile shows the
 * nickname's first character instead.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCell
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcText

@Composable
internal fun ColumnScope.ProfileEditCardContent(
    state: UserAppState,
    pickAvatar: () -> Unit,
    uploadingAvatar: MutableState<Boolean>,
    avatar: MutableState<String>,
    nickname: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Avatar tile: tapping picks a new image unless an upload is still running
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(NcColors.bgSunken, RoundedCornerShape(NcRadius.pill))
                .clickable(enabled = !uploadingAvatar.value, onClick = { pickAvatar() }),
            contentAlignment = Alignment.Center,
        ) {
            // A URL that is empty or only whitespace falls back to the text initial.
            if (avatar.value.isNotBlank()) {
                AsyncImage(
                    model = avatar.value,
                    contentDescription = "头像",
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // take(1) gives "" for an empty nickname, and ifBlank also catches a leading
                // space, so " Ann" shows the fixed fallback character.
                val initial = nickname.value.take(1).ifBlank {
                    "牛"
                }
                Text(
                    initial,
                    color = NcColors.accentInk,
                    fontSize = NcText.xl,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.width(14.dp))

        // weight(1f) gives the labels the row width left after the 64dp tile and 14dp spacer.
        Column(Modifier.weight(1f)) {
            Text("头像", color = NcColors.ink, fontSize = NcText.base)
            Spacer(Modifier.height(2.dp))
            Text(
                if (uploadingAvatar.value) "上传中…" else "点击左侧头像选择图片上传",
                color = NcColors.textTertiary,
                fontSize = NcText.xs,
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    // The remembered setter writes straight into the caller's nickname state, which also drives
    // the avatar initial above.
    NcField("昵称", nickname.value, remember { { value: String -> nickname.value = value } })
    Spacer(Modifier.height(10.dp))
    // With a null onClick and no arrow, this row only displays the session phone, masked by
    // Fmt.phoneMask.
    NcCell("手机号", Fmt.phoneMask(state.session.phone), onClick = null, showArrow = false)
}
