/*
 * Models the update flow as a sealed set of states, so a `when` over them must handle every case;
 * later states carry the update info and, once downloaded, the local file.
 */
package com.velvivio.core.update

import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpdateInfo, val currentVersion: String) : UpdateState
    data class Downloading(
        val info: UpdateInfo,
        val bytes: Long,
        val total: Long,
        val percent: Int,
        val speedBps: Long,
    ) : UpdateState
    data class Downloaded(val info: UpdateInfo, val file: File) : UpdateState
    /** File downloaded, but installing it needs a permission from the user first. */
    data class NeedPermission(val info: UpdateInfo, val file: File) : UpdateState
    /**
     * `info` is nullable, so a failure can be reported with no update attached.
     */
    data class Failed(val info: UpdateInfo?, val message: String) : UpdateState
}
