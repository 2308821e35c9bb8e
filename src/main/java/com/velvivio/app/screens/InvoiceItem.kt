/*
 * Renders the invoice at index of a lazy list inside an NcCard, delegating its content to
 * InvoiceItemCard.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject
import com.velvivio.core.ui.NcCard

@Composable
internal fun LazyItemScope.InvoiceItem(items: List<JsonObject>, index: Int) {
  val invoice = items[index]
  NcCard {
    with(InvoiceItemCard(invoice)) { invoke() }
  }
}
