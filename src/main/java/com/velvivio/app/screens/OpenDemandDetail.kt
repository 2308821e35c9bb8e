/*
 * A no-argument callback that pushes the detail screen for this demand's id onto appState.
 */
package com.velvivio.app.screens

import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

internal class OpenDemandDetail(private val appState: UserAppState, private val demand: DemandItem) : Function0<Unit> {
    override fun invoke() {
        appState.push(Screen.DemandDetail(demand.id))
    }
}
