package com.velvivio.core.auth

/**
 * 本机号码一键登录扩展点。
 *
 * 通过 `OneClickLogin.install(provider)` 注册 Provider；未注册时不可用。
 */
object OneClickLogin {

    /** 一键登录凭证取得者。
     *  - [displayName] 服务商显示名
     *  - [authorize] 执行一键登录，返回凭证字符串 */
    interface Provider {
        val displayName: String
        suspend fun authorize(): String
        /** 清理资源。 */
        fun clear()
    }

    /**
     * Single slot: install replaces any existing provider without calling its clear().
     */
    private var provider: Provider? = null

    /** 是否已注册 Provider。 */
    val available: Boolean get() = provider != null

    /** Provider 显示名；未注册时为空串。 */
    val providerName: String get() = provider?.displayName ?: ""

    /** 注册 Provider。 */
    fun install(p: Provider) { provider = p }

    /** 清理并卸载 Provider；未注册时也可调用。 */
    fun uninstall() { provider?.clear(); provider = null }

    /** 触发一键登录；未注册直接抛 [NotConfiguredException]。 */
    @Throws(NotConfiguredException::class)
    suspend fun authorize(): String {
        // Captured once, so an uninstall while authorize() is suspended doesn't affect this call.
        val p = provider ?: throw NotConfiguredException()
        return p.authorize()
    }

    class NotConfiguredException : Exception("本机号码一键登录尚未开通")
}
