package com.velvivio.stubs

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import com.velvivio.core.auth.OneClickLogin

/**
 * Stand-in for the carrier's one-click sign-in service (which cannot be had here): reads this device's own line
 * number and hands it on as the token "sim:<number>", which the stand-in server in stubs/server resolves to the
 * phone number. No number on the device: the sign-in fails, as the carrier's would.
 */
class StandInOneClickProvider(private val context: Context) : OneClickLogin.Provider {
    override val displayName = "本机号码"

    @SuppressLint("MissingPermission", "HardwareIds")
    override suspend fun authorize(): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val number = runCatching { tm.line1Number }.getOrNull()?.filter { it.isDigit() }?.takeLast(11)
        if (number.isNullOrBlank()) throw IllegalStateException("未能获取本机号码，请用验证码登录")
        return "sim:$number"
    }

    override fun clear() {}
}
