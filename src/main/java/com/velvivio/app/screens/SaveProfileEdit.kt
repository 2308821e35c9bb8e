/*
 * Saves the profile edit form. onSaveClick raises the saving flag and launches saveProfileEdit.
 * That function sends the nickname and avatar to the repository and copies them into the session
 * on success. It then clears the flag whether the update succeeded or failed.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 点保存：置保存中，再在 scope 里提交 */
internal fun onSaveClick(context: Context, scope: CoroutineScope, nickname: MutableState<String>, saving: MutableState<Boolean>, state: UserAppState, avatar: MutableState<String>) {
    saving.value = true
    scope.launch { saveProfileEdit(state, nickname, avatar, context, saving) }
}

internal suspend fun saveProfileEdit(
    state: UserAppState,
    nickname: MutableState<String>,
    avatar: MutableState<String>,
    context: Context,
    saving: MutableState<Boolean>,
) {
    runCatching {
            state.repo.updateProfile(
                buildMap {
                    put("nickname", nickname.value)
                    // A blank avatar is left out of the map. For example, nickname "A" with avatar
                    // "" sends only the nickname key.
                    if (avatar.value.isNotBlank()) put("avatar", avatar.value)
                }
            )
        }
        .onSuccess {
            state.session.nickname = nickname.value
            state.session.avatar = avatar.value
            toast(context, "已保存")
            state.pop()
        }
        .onFailure { toast(context, it.message ?: "保存失败") }
    saving.value = false
}
