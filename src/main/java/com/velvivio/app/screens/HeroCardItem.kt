/*
 * Renders the hero card list item from shared state: the role, overview stats, balance and
 * accepting switch, plus a way into the wallet. Turning the switch on is allowed only when
 * verifyStatus is exactly "APPROVED", and otherwise the user is sent to the verification screen.
 * When the toggle is allowed, accepting is set at once and then saved through the repository in
 * the given scope. If that call throws, the flag is reverted and a toast is shown.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.gson.JsonObject
import com.velvivio.app.Screen
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HeroCardItem(
    private val state: UserAppState,
    private val context: Context,
    private val scope: CoroutineScope,
    private val overview: MutableState<JsonObject?>,
    private val balance: MutableState<Double>,
    private val accepting: MutableState<Boolean>,
    private val verifyStatus: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val role = state.role
        // These reads happen during composition, so changes to overview, balance or accepting
        // recompose the card.
        val ovr = overview.value
        val bal = balance.value
        val isOn = accepting.value
        // verifyStatus and accepting are read when the toggle runs, not when it is remembered, so
        // they need not be keys.
        val onToggleHero = remember(context, state, scope) {
            { on: Boolean ->
                // 上线时校验：未完成实名认证则拦截并跳转认证页。
                if (on && verifyStatus.value != "APPROVED") {
                    toast(context, "接单前需完成实名认证，正在带你去认证页")
                    state.push(Screen.Verify)
                } else {
                    // The switch updates before the call finishes. For example, toggling on sets
                    // true, and if setAccepting throws, the handler resets it to false.
                    accepting.value = on
                    scope.launch {
                        runCatching { state.repo.setAccepting(on) }
                            .onFailure {
                                // Falls back to a fixed text when the exception has no message.
                                toast(context, it.message ?: "操作失败")
                                accepting.value = !on
                            }
                    }
                    Unit
                }
            }
        }
        val onHeroWallet = remember(state) {
            { state.push(Screen.Wallet); Unit }
        }
        HeroCard(
            role = role,
            stats = ovr ?: JsonObject(),
            balance = bal,
            taking = isOn,
            onToggleTaking = onToggleHero,
            onOpenSettlement = onHeroWallet,
        )
    }
}
