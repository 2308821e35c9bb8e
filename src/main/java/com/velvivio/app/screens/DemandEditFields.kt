/*
 * Lays out the editable part of a demand edit form as a stateless composable. Each field shows a
 * value passed in and reports every edit through its paired callback. The caller therefore holds
 * all the state and must pass updated values back on recomposition, or typing has no visible
 * effect.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcText

/**
 * 编辑表单字段区：说明文字 + 出价/装车时间/联系人/电话/备注。
 */
internal class DemandEditFields(
    private val price: String,
    private val onPrice: (String) -> Unit,
    private val pickup: String,
    private val onPickup: (String) -> Unit,
    private val contact: String,
    private val onContact: (String) -> Unit,
    private val phone: String,
    private val onPhone: (String) -> Unit,
    private val remark: String,
    private val onRemark: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The column scrolls by itself, so the note and all five fields stay reachable when little
        // height is available.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Text(
                "装/卸地址、牛只数量等不可在此修改；如需变更请取消后重新发布。",
                fontSize = NcText.xs,
                color = NcColors.textTertiary
            )
            Spacer(Modifier.height(8.dp))
            // The decimal keyboard only shapes input; the text reaches onPrice unfiltered, so
            // parsing it is left to the caller.
            NcField(
                value = price, onValueChange = onPrice, label = "期望运费",
                suffix = "元", keyboardType = KeyboardType.Decimal
            )
            NcField(
                value = pickup, onValueChange = onPickup,
                label = "装车时间", placeholder = "如：11-10 08:00"
            )
            NcField(value = contact, onValueChange = onContact, label = "发货联系人")
            // For example, pasting "138-0013 8000 99" keeps the digits 1380013800099 and passes
            // the first 11, "13800138000", to onPhone.
            NcField(
                value = phone,
                // 只保留数字，最多 11 位
                onValueChange = { v: String -> onPhone(v.filter { it.isDigit() }.take(11)) },
                label = "联系电话", keyboardType = KeyboardType.Phone
            )
            // singleLine = false lets the remark wrap across several lines.
            NcField(
                value = remark, onValueChange = onRemark, label = "备注", placeholder = "选填",
                singleLine = false
            )
            }
    }
}
