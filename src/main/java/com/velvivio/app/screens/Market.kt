/*
 * Shows the cattle market price screen by loading one JSON object and choosing a loading, empty or
 * list view from it. MarketScreen fetches through app.repo.marketPrice and falls back to an empty
 * object on any failure. MarketHeader turns the object's single-value fields into label rows
 * through labelOf. The "list" array supplies one MarketItem per element, or MarketEmpty when the
 * array is empty.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.app.LocalApp
import com.velvivio.core.net.JsonX
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcCard
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcEmpty
import com.velvivio.core.ui.NcLoading
import com.velvivio.core.ui.NcSpace
import com.velvivio.core.ui.NcText
import com.velvivio.core.ui.NcTopBar

/** 牛价行情 */
@Composable
fun MarketScreen() {
    val app = LocalApp.current
    var data by remember { mutableStateOf(JsonObject()) }
    var loading by remember { mutableStateOf(true) }

    // Runs once when the screen enters composition. A thrown error leaves an empty object, so the
    // screen shows the no-data state instead of crashing, and loading is cleared in either case.
    LaunchedEffect(Unit) {
        data = runCatching { app.repo.marketPrice() }.getOrDefault(JsonObject())
        loading = false
    }

    Column(Modifier.fillMaxSize().background(NcColors.bgPage)) {
        NcTopBar("牛价行情", { app.pop() })
        when {
            loading -> NcLoading()
            // Checked only after loading ends, so the first frame shows the spinner. An empty
            // object, including the fallback from a failed fetch, gives the no-data message.
            data.size() == 0 -> NcEmpty("暂无行情数据")
            else -> {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(NcSpace.page), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { MarketHeader(data) }
                    val list = JsonX.list(data.get("list"))
                    if (list.isEmpty()) item { MarketEmpty(data) } else items(list) { MarketItem(it) }
                }
            }
        }
    }
}

/**
 * Several keys share one label; "price", "todayPrice" and "avgPrice" all show as today's average.
 * Unknown keys are shown as the raw key.
 */
private fun labelOf(key: String) = when (key) {
    "beefPrice" -> "牛肉价"; "cattlePrice" -> "活牛价"; "price", "todayPrice", "avgPrice" -> "今日均价"
    "yesterdayPrice" -> "昨日均价"; "changeRate" -> "涨跌幅"; "change" -> "涨跌"
    "updateTime", "updatedAt", "date" -> "更新时间"; "source" -> "数据来源"; else -> key
}

/** 顶部卡：行情对象里的每个单值字段一行（labelOf 取名），条数、列表与嵌套对象不在此显示。 */
@Composable
private fun MarketHeader(data: JsonObject) {
    // Rows keep the order in which keys were added to the Gson object.
    val rows = data.entrySet().filter { it.value.isJsonPrimitive && it.key != "total" }
    NcCard {
        Text("今日牛价", color = NcColors.ink, fontSize = NcText.lg, fontWeight = FontWeight.SemiBold)
        rows.forEach { (k, v) ->
            Spacer(Modifier.height(6.dp))
            Row {
                Text(labelOf(k), Modifier.weight(1f), color = NcColors.textSecondary, fontSize = NcText.sm)
                // Times come as epoch seconds.
                val text = if (labelOf(k) == "更新时间" && v.asJsonPrimitive.isNumber) Fmt.date(v.asLong) else v.asString
                Text(text, color = NcColors.ink, fontSize = NcText.sm)
            }
        }
    }
}

/** 有行情对象但没有分地区列表。 */
@Composable
private fun MarketEmpty(data: JsonObject) {
    NcEmpty("暂无分地区行情")
}

/** 一个地区的价格卡，内容见 MarketItemContent。 */
@Composable
private fun LazyItemScope.MarketItem(item: JsonObject) {
    // Wraps the single item in a one-element list and calls the result of MarketItemContent with
    // this LazyItemScope and index 0.
    MarketItemContent(listOf(item))(this, 0)
}
