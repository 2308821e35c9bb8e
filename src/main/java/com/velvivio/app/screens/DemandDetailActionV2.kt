/*
 * A no-argument callback that pushes the detail screen for one demand item onto the app state.
 */
package com.velvivio.app.screens

import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

internal class DemandDetailActionV2(private val state: UserAppState, private val d: DemandItem) : () -> Unit {
    override fun invoke() { state.push(Screen.DemandDetail(d.id, d)) }
}
