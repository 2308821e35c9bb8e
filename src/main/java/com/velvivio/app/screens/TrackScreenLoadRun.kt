/*
 * Wraps the track screen's load step as a suspend function that passes each argument unchanged to
 * trackScreenLoad.
 */
package com.velvivio.app.screens

import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.app.data.TrackInfo

suspend fun runTrackScreenLoad(
  loading: MutableState<Boolean>,
  error: MutableState<String>,
  state: UserAppState,
  orderId: Long,
  track: MutableState<TrackInfo?>,
) {
  // Argument order must match trackScreenLoad's parameters.
  trackScreenLoad(loading, error, state, orderId, track)
}
