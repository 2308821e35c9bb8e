/*
 * Renders the contact section of a demand inside a column, and what it shows depends on whether
 * the viewer owns the demand.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velvivio.app.data.DemandItem
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcInfoRow
import com.velvivio.core.ui.NcTextStyle

@Composable
internal fun ColumnScope.DemandContactInfo(item: DemandItem, isOwner: Boolean) {
    Text("联系方式", style = NcTextStyle.h2)
    Spacer(Modifier.height(8.dp))
    // A blank sender name shows a placeholder rather than an empty value.
    NcInfoRow("发货联系人", item.fromContact.ifBlank { "接单后可见" })
    // Non-owners always get the hint text; owners get the number passed through Fmt.phoneMask, or
    // a placeholder when it is blank.
    NcInfoRow(
        "联系电话",
        if (!isOwner) "抢单后可查看"
        else if (item.fromPhone.isBlank()) "未填写"
        else Fmt.phoneMask(item.fromPhone)
    )
    // A blank receiver name shows a dash.
    NcInfoRow("收货联系人", item.toContact.ifBlank { "—" })
}
