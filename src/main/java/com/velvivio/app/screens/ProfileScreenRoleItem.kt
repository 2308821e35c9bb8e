/*
 * Builds an NcCell with the label, a check icon and a click handler that asks the repository to
 * switch to targetRole. Only after that call succeeds does it copy the new role into both the app
 * state and the session.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import com.velvivio.app.UserAppState
import com.velvivio.core.ui.NcCell
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfileScreenRoleItem(
    label: String,
    scope: CoroutineScope,
    state: UserAppState,
    targetRole: String,
    context: Context,
) {
    NcCell(
        label,
        null,
        Icons.Filled.Check,
        {
            // The switch runs in the caller's scope. On failure both role fields stay unchanged,
            // and the toast shows the exception message or a fallback text.
            scope.launch {
                runCatching { state.repo.switchRole(targetRole) }
                    .onSuccess {
                        state.role = targetRole
                        state.session.role = targetRole
                        toast(context, "已切换身份")
                    }
                    .onFailure { toast(context, it.message ?: "切换失败") }
            }
        },
        true,
    )
}
