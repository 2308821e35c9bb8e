/*
 * Renders one saved address as a card body inside a Column: a header row with type tag, contact
 * name, masked phone and an optional default badge, then a one-line address, then a row of action
 * buttons. Each field is read from the JsonObject with JsonX.s, which is given one or more
 * candidate keys. The card keeps no state of its own. The MutableState holders and the scope it
 * receives are handed to the click handler objects, so the screen owning those states sees
 * whatever the handlers change.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcSecondaryButton
import com.velvivio.core.ui.NcTag
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.TagTone
import kotlinx.coroutines.CoroutineScope

// Content of one saved address's card: contact row, full address line and the action buttons.
@Composable
internal fun ColumnScope.AddressCardContent(
    address: JsonObject,
    isDefault: Boolean,
    scope: CoroutineScope,
    state: UserAppState,
    id: Long,
    context: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    list: MutableState<List<JsonObject>>,
    editing: MutableState<JsonObject?>,
    type: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    province: MutableState<String>,
    city: MutableState<String>,
    district: MutableState<String>,
    detail: MutableState<String>,
    isDefaultState: MutableState<Boolean>,
    showForm: MutableState<Boolean>,
) {
    // Only the name Text carries weight(1f), so it takes the leftover width and pushes the phone
    // and any badge to the right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        NcTag(typeLabel(JsonX.s(address, "addressType")), TagTone.Neutral)
        Spacer(Modifier.width(6.dp))
        // If every name key is blank, the placeholder "联系人" is shown instead of an empty line.
        Text(   // contact name
            JsonX.s(address, "contactName", "name").ifBlank { "联系人" },
            modifier = Modifier.weight(1f),
            color = NcColors.ink,
            fontSize = NcText.base,
            fontWeight = FontWeight.Medium,
        )
        Text(   // masked contact phone
            Fmt.phoneMask(JsonX.s(address, "contactPhone", "phone", "mobile")),
            color = NcColors.textSecondary,
            fontSize = NcText.sm,
        )
        // The default badge is only added for the default address; the Spacer sits inside the if
        // so there is no trailing gap otherwise.
        if (isDefault) {
            Spacer(Modifier.width(6.dp))
            NcTag("默认", TagTone.Emphasis)
        }
    }
    Spacer(Modifier.height(6.dp))
    // Blank parts are dropped before joining, so province "A", city "", district "C" and detail
    // "D" give "A C D" with no doubled space.
    val fullAddress = listOf(
        JsonX.s(address, "province"),
        JsonX.s(address, "city"),
        JsonX.s(address, "district"),
        JsonX.s(address, "detailAddress", "address"),
    )
        .filter { it.isNotBlank() }
        .joinToString(" ")
    Text(fullAddress, color = NcColors.textSecondary, fontSize = NcText.sm)
    Spacer(Modifier.height(8.dp))
    // Every button has weight(1f), so the default address shows two buttons at half width each and
    // any other address shows three at a third each.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Set-as-default is hidden when the address is already default, since the action would
        // have no effect.
        if (!isDefault) {
            NcSecondaryButton(
                "设为默认",
                SetDefaultClick(scope, state, id, address, context, loading, error, list),
                modifier = Modifier.weight(1f),
                shape = NcRadius.md, height = 38.dp,
            )
        }
        // The edit handler gets the address and every form field state plus showForm, so any
        // filling of the form happens on click, not during composition.
        NcSecondaryButton(
            "编辑",
            OpenAddressFormClick(address, editing, type, name, phone, province, city, district, detail, isDefaultState, showForm),
            modifier = Modifier.weight(1f),
            shape = NcRadius.md, height = 38.dp,
        )
        // The delete handler gets id but not the address object, unlike the set-default handler.
        NcSecondaryButton(
            "删除",
            DeleteAddressClick(scope, state, id, context, loading, error, list),
            modifier = Modifier.weight(1f),
            shape = NcRadius.md, height = 38.dp,
        )
    }
}
