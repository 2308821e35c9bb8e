/*
 * Draws the confirm button for grabbing a demand and starts the grab coroutine, using two shared
 * flags to track dialog and progress state.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun GrabButtonContent(
    scope: CoroutineScope, state: UserAppState, id: Long,
    context: Context, confirm: MutableState<Boolean>, grabbing: MutableState<Boolean>
) {
    // Both flags are set before the launch, so the label switches at once; grabDemandAction clears
    // grabbing when it finishes.
    TextButton(onClick = {
        confirm.value = false
        grabbing.value = true
        scope.launch { grabDemandAction(state, id, context, grabbing) }
    }) { GrabButtonLabel(grabbing) }
}
