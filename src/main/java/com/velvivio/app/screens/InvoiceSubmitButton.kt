/*
 * Submit button for an invoice application form. It checks the selected order, title, email and
 * amount held in shared MutableState, then sends the request through state.repo on the given
 * scope. The submitting flag disables the button and swaps its label while the request runs. On
 * success the form is hidden and the invoice list is reloaded through loadInvoices with the same
 * loading and list state.
 */
package com.velvivio.app.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.velvivio.app.UserAppState
import com.velvivio.app.data.OrderItem
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun InvoiceSubmitButton(
  context: Context,
  scope: CoroutineScope,
  state: UserAppState,
  selectedOrder: MutableState<OrderItem?>,
  title: MutableState<String>,
  email: MutableState<String>,
  amount: MutableState<String>,
  submitting: MutableState<Boolean>,
  titleType: MutableState<String>,
  taxNumber: MutableState<String>,
  showApply: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  list: MutableState<List<JsonObject>>,
) {
      // Disabled while submitting is true, so a second tap cannot launch a duplicate request.
      TextButton(
        enabled = !submitting.value,
        onClick = {
          val o = selectedOrder.value
          if (o == null) {
            toast(context, "请选择订单")
            return@TextButton
          }
          val t = title.value
          if (t.isBlank()) {
            toast(context, "请填写抬头")
            return@TextButton
          }
          val e = email.value
          if (e.isBlank()) {
            toast(context, "请填写接收邮箱")
            return@TextButton
          }
          val amt = amount.value.toDoubleOrNull() ?: 0.0
          if (amt <= 0) {
            // Unparseable text falls back to 0.0, so input like "abc" reaches this toast just as
            // "0" or "-5" do.
            toast(context, "金额无效")
            return@TextButton
          }
          submitting.value = true
          scope.launch {
            // runCatching turns an error thrown by the repository into the onFailure branch, which
            // toasts the exception message or a fallback text.
            runCatching {
              state.repo.applyInvoice(
                mapOf(
                  "orderId" to o.id,
                  "invoiceType" to "NORMAL",
                  "titleType" to titleType.value,
                  "title" to title.value,
                  "taxNumber" to taxNumber.value,
                  "amount" to (amount.value.toDoubleOrNull() ?: 0.0),
                  "email" to email.value,
                ),
              )
            }
              .onSuccess {
                toast(context, "已提交开票申请")
                showApply.value = false
                loadInvoices(loading, state, list)
              }
              .onFailure { toast(context, it.message ?: "提交失败") }
            // Runs after either branch, so the button is enabled again whether the request
            // succeeded or failed.
            submitting.value = false
          }
        },
      ) {
        Text(
          text = if (submitting.value) "提交中…" else "提交",
          color = NcColors.accentInk,
        )
      }
}
