/*
 * Renders the vehicle-information section of a form inside a Column, reading and writing five
 * caller-owned MutableState holders so the values outlive recomposition and stay with the caller.
 * The plate number field stores its input upper-cased, plate colour and vehicle type are each
 * chosen from a row of chips, and length and load capacity are free-text fields.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcField
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTextStyle

@Composable
internal fun ColumnScope.VehicleFormContent(
    plateNo: MutableState<String>,
    plateColor: MutableState<String>,
    vehicleType: MutableState<String>,
    vehicleLength: MutableState<String>,
    loadCapacity: MutableState<String>,
) {
    Text("车辆信息", style = NcTextStyle.h2)
    Spacer(Modifier.height(6.dp))
    // Reading the value here subscribes this composable to the state, so each edit recomposes the
    // field with the new text.
    val plateNoVal = plateNo.value
    // Plate numbers are always stored in upper case
    val onPlateNoChange = remember<(String) -> Unit> {
        { v: String -> plateNo.value = v.uppercase() }
    }
    // The field shows the stored value, so typing "ab1" displays "AB1" once the handler writes
    // back.
    NcField(
        label = "车牌号",
        value = plateNoVal,
        onValueChange = onPlateNoChange,
        placeholder = "如：川A12345",
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = "车牌颜色",
        color = NcColors.textSecondary,
        fontSize = NcText.sm,
    )
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is on only while the stored colour equals its label; tapping it overwrites the
        // value, and an empty or unlisted value leaves every chip off.
        PLATE_COLORS.forEach { c ->
            Chip(
                label = c,
                on = plateColor.value == c,
                onClick = { plateColor.value = c },
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    Text(
        text = "车型",
        color = NcColors.textSecondary,
        fontSize = NcText.sm,
    )
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Uses the same chip pattern as the colour row, but writes vehicleType.
        VEHICLE_TYPES.forEach { c ->
            Chip(
                label = c,
                on = vehicleType.value == c,
                onClick = { vehicleType.value = c },
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    // Nothing here checks the text, so empty or non-numeric input is stored exactly as typed.
    NcField(
        label = "车长",
        value = vehicleLength.value,
        onValueChange = remember { { v: String -> vehicleLength.value = v } },
        placeholder = "如：9.6 米（选填）",
    )
    // Load capacity is stored as raw text in the same way as vehicle length.
    NcField(
        label = "载重",
        value = loadCapacity.value,
        onValueChange = remember { { v: String -> loadCapacity.value = v } },
        placeholder = "如：30 吨（选填）",
    )
}
