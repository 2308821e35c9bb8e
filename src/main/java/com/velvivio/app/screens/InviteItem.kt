/*
 * Draws one invite card for a list index from that item's JSON: the name, status, phone, role and
 * request time. For invites whose status is pending or waiting, it adds two buttons. These pass
 * the relation id and the shared loading, error and list states to AcceptInviteClick or
 * RejectInviteClick.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcPrimaryButton
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcStatusTag
import com.velvivio.core.ui.NcText
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable (LazyItemScope, Int) function type, so an instance can stand in for an
 * items-by-index content lambda; items is only read, while list, loading and error go to the click
 * handlers.
 */
class InviteItem(
    private val items: List<JsonObject>,
    private val scope: CoroutineScope,
    private val state: UserAppState,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val list: MutableState<List<JsonObject>>
) : (@Composable (LazyItemScope, Int) -> Unit) {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val invite = items[index]
        // The id is read under the keys relationId and id, and it is also a key of both remembered
        // click lambdas below.
        val id = JsonX.i(invite, "relationId", "id")
        val status = JsonX.s(invite, "status")
        NcCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight(1f) the name takes the row width left beside the status tag, and a
                // blank name falls back to a fixed label.
                Text(
                    JsonX.s(invite, "inviteeName", "name", "nickname").ifBlank { "\u88ab\u9080\u8bf7\u4eba" },
                    fontSize = NcText.base,
                    color = NcColors.ink,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                NcStatusTag(status)
            }
            Spacer(Modifier.height(6.dp))
            NcInfoRow("\u624b\u673a\u53f7", Fmt.phoneMask(JsonX.s(invite, "inviteePhone", "phone", "mobile")))
            NcInfoRow("\u89d2\u8272", Fmt.roleName(JsonX.s(invite, "inviteeRole", "role")))
            NcInfoRow("\u7533\u8bf7\u65f6\u95f4", Fmt.date(JsonX.l(invite, "createdAt", "applyTime")))

            // Only invites still waiting for an answer get the confirm/decline buttons
            if (status.uppercase() == "PENDING" || status.uppercase() == "WAITING") {
                Spacer(Modifier.height(8.dp))
                // The status test above ignores case, so "pending" or "Waiting" show these
                // buttons, while "ACCEPTED" or an empty status do not.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // remember keeps one click lambda across recompositions until scope, state, id
                    // or context change; loading, error and list are not keys, so the holders
                    // captured first stay in use.
                    NcPrimaryButton(
                        "\u786e\u8ba4\u5f52\u5c5e",
                        modifier = Modifier.weight(1f),
                        height = 40.dp,
                        onClick = remember(scope, state, id, context) {
                            { AcceptInviteClick(scope, state, id.toLong(), context, loading, error, list) }
                        }
                    )
                    // Built like the confirm button with the same remember keys, but it calls
                    // RejectInviteClick.
                    NcSecondaryButton(
                        "\u62d2\u7edd",
                        modifier = Modifier.weight(1f),
                        height = 40.dp,
                        onClick = remember(scope, state, id, context) {
                            { RejectInviteClick(scope, state, id.toLong(), context, loading, error, list) }
                        }
                    )
                }
            }
        }
    }
}
