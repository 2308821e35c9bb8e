/*
 * Persists a login token and the signed-in user's profile in a private SharedPreferences file
 * chosen by name. user() and admin() open separate files, so both logins can exist side by side.
 * Each property reads directly from prefs and writes through apply(), so nothing is cached in the
 * class itself.
 */
package com.velvivio.core.net

import android.content.Context
import android.content.SharedPreferences

/** 本地会话持久化：token + 当前用户身份。用户端/管理端各用独立的 prefs 文件。 */
class Session(context: Context, prefsName: String) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Assigning null removes the key, because putString with a null value acts as remove.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(v) = prefs.edit().putString(KEY_REFRESH, v).apply()

    /**
     * Reads 0 when no id has been stored.
     */
    var userId: Long
        get() = prefs.getLong(KEY_UID, 0L)
        set(v) = prefs.edit().putLong(KEY_UID, v).apply()

    var role: String
        get() = prefs.getString(KEY_ROLE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ROLE, v).apply()

    var nickname: String
        get() = prefs.getString(KEY_NICK, "") ?: ""
        set(v) = prefs.edit().putString(KEY_NICK, v).apply()

    var phone: String
        get() = prefs.getString(KEY_PHONE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_PHONE, v).apply()

    var avatar: String
        get() = prefs.getString(KEY_AVATAR, "") ?: ""
        set(v) = prefs.edit().putString(KEY_AVATAR, v).apply()

    var realNameVerified: Boolean
        get() = prefs.getBoolean(KEY_VERIFIED, false)
        set(v) = prefs.edit().putBoolean(KEY_VERIFIED, v).apply()

    /**
     * Depends only on the token: a blank token counts as logged out even if profile fields remain.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /**
     * Wipes every key in this prefs file only, so clearing the user session leaves the admin
     * session untouched; memory updates at once and the disk write happens later.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_UID = "user_id"
        private const val KEY_ROLE = "role"
        private const val KEY_NICK = "nickname"
        private const val KEY_PHONE = "phone"
        private const val KEY_AVATAR = "avatar"
        private const val KEY_VERIFIED = "verified"

        fun user(context: Context) = Session(context, "velvivio_user_session")
        fun admin(context: Context) = Session(context, "velvivio_admin_session")
    }
}
