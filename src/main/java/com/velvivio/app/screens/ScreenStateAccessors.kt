/*
 * Thin helpers that read or replace the value held in Compose MutableState objects for the
 * weighing slip, intermediary, invite, statement, sub-user and commission screens. Each setter
 * swaps the whole value, whether a string, flag, JSON object or list, so readers of that state see
 * the new value. The photo upload helper raises a saving flag, uploads on a coroutine, stores the
 * returned URL and then lowers the flag.
 */
package com.velvivio.app.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each getter returns the current value of its state. Reading it during composition makes that
 * composable recompose when the value changes.
 */
private fun weighingSlipString134(value: MutableState<String>) = value.value

private fun weighingSlipString137(value: MutableState<String>) = value.value

private fun weighingSlipString140(value: MutableState<String>) = value.value

private fun weighingSlipString143(value: MutableState<String>) = value.value

private fun weighingSlipString146(value: MutableState<String>) = value.value

private fun weighingSlipString149(value: MutableState<String>) = value.value

private fun weighingSlipString152(value: MutableState<String>) = value.value

private fun weighingSlipFlag155(value: MutableState<Boolean>) = value.value

/**
 * Sets the saving flag. The upload helper sets it to true before the upload starts and back to
 * false after it ends.
 */
private fun setWeighingSlipSaving(
    value: MutableState<Boolean>,
    input: Boolean,
) {
    value.value = input
}

private fun weighingSlipFlag158(value: MutableState<Boolean>) = value.value

private fun setWeighingSlipFlag159(
    value: MutableState<Boolean>,
    input: Boolean,
) {
    value.value = input
}

/**
 * Needs a scope that lives as long as the screen, because the coroutine writes to photoUrl and
 * saving after this function returns.
 */
private fun uploadWeighingSlipPhoto(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    context: Context,
    appState: UserAppState,
    photoUrl: MutableState<String>,
    uri: Uri,
) {
    // Set synchronously, before the coroutine starts, so the flag is already true by the next
    // frame.
    setWeighingSlipSaving(saving, true)
    // Uploads the picked slip photo in the background and stores its URL.
    scope.launch {
        // runCatching turns any thrown failure into null. The session token and the "slip" label
        // are passed to the upload call.
        val url = runCatching { com.velvivio.core.media.ImageUpload.pickAndUpload(context, uri, appState.session.token, "slip") }.getOrNull()
        // When the URL is null, the earlier photo URL is kept.
        if (url != null) setWeighingSlipPhotoUrl(photoUrl, url)
        // This runs on success and on failure alike, because runCatching keeps exceptions from
        // leaving the block.
        setWeighingSlipSaving(saving, false)
    }
}

private fun setIntermediaryScreenJson2(
    value: MutableState<JsonObject?>,
    input: JsonObject?,
) {
    value.value = input
}

/**
 * Nullable setters like this one clear the state when given null.
 */
private fun setIntermediaryScreenString5(
    value: MutableState<String?>,
    input: String?,
) {
    value.value = input
}

private fun setIntermediaryScreenString11(
    value: MutableState<String?>,
    input: String?,
) {
    value.value = input
}

private fun setInviteScreenList34(
    value: MutableState<List<JsonObject>>,
    input: List<JsonObject>,
) {
    value.value = input
}

private fun setInviteScreenString40(
    value: MutableState<String?>,
    input: String?,
) {
    value.value = input
}

/**
 * Internal, unlike the others, so code elsewhere in the module can call it. It replaces the whole
 * row list.
 */
internal fun setStatementRows(
    value: MutableState<List<JsonObject>>,
    input: List<JsonObject>,
) {
    value.value = input
}

internal fun setStatementError(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}

private fun setStatementScreenJson66(
    value: MutableState<JsonObject?>,
    input: JsonObject?,
) {
    value.value = input
}

private fun setSubUserScreenList86(
    value: MutableState<List<JsonObject>>,
    input: List<JsonObject>,
) {
    value.value = input
}

private fun setSubUserScreenString92(
    value: MutableState<String?>,
    input: String?,
) {
    value.value = input
}

private fun setSubUserScreenJson95(
    value: MutableState<JsonObject?>,
    input: JsonObject?,
) {
    value.value = input
}

private fun setCommissionScreenList121(
    value: MutableState<List<JsonObject>>,
    input: List<JsonObject>,
) {
    value.value = input
}

private fun setWeighingSlipText135(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}

private fun setWeighingSlipText138(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}

private fun setWeighingSlipText141(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}

private fun setWeighingSlipText144(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}

private fun setWeighingSlipText147(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}

private fun setWeighingSlipText150(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}

private fun setWeighingSlipPhotoUrl(
    value: MutableState<String>,
    input: String,
) {
    value.value = input
}
