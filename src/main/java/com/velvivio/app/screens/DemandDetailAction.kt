package com.velvivio.app.screens

import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.app.data.DemandItem

/** Opens the detail screen of the given demand. */
internal class DemandDetailAction(
    private val state: UserAppState,
    private val d: DemandItem,
) : () -> Unit {
    override fun invoke() {
        // The id and the whole item both come from the same captured DemandItem.
        state.push(Screen.DemandDetail(d.id, d))
    }
}
