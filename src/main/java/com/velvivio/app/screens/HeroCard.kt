/*
 * Renders a rounded, primary-colored summary card whose content depends on the role string,
 * compared case-insensitively. The role picks the balance label, decides whether the driver-only
 * toggle and settlement link appear, and chooses which four stats fill the bottom row. "DRIVER"
 * and "DEMANDER" each get their own layout, and any other value, including an empty string, gets
 * the commission layout. The caller owns all state: balance and taking are shown as given, and the
 * two callbacks report taps without the card storing anything.
 */
package com.velvivio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.velvivio.core.ui.Fmt
import com.velvivio.core.ui.NcColors
import com.velvivio.core.ui.NcRadius
import com.velvivio.core.ui.NcText

// Summary card for the current role: the headline amount, the taking-orders
// switch for drivers and the role-specific stat row.
@Composable
internal fun HeroCard(
    role: String,
    stats: JsonObject,
    balance: Double,
    taking: Boolean,
    onToggleTaking: (Boolean) -> Unit,
    onOpenSettlement: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(NcColors.primary, RoundedCornerShape(NcRadius.xl))
            .padding(18.dp),
    ) {
        // 顶部：金额标签 +（司机侧）接单状态开关
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label reads "withdrawable balance" for drivers, "account balance" for demanders
            // and "withdrawable commission" otherwise. weight(1f) lets it take the leftover width,
            // so the toggle group sits at the right edge.
            Text(
                text = when (role.uppercase()) {
                    "DRIVER" -> "可提现余额"
                    "DEMANDER" -> "账户余额"
                    else -> "可提现佣金"
                },
                modifier = Modifier.weight(1f),
                color = NcColors.onPrimarySoft, fontSize = NcText.sm,
            )
            // This is the same case-insensitive test as the uppercase() match, so "driver" and
            // "DRIVER" both get the toggle.
            if (role.equals("DRIVER", ignoreCase = true)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (taking) "接单中" else "已暂停",
                        color = NcColors.onPrimarySoft, fontSize = NcText.xs)
                    Spacer(Modifier.width(6.dp))
                    // The switch is controlled: it shows taking and only forwards taps to
                    // onToggleTaking, so it flips only after the caller passes a new taking value.
                    // The unchecked track colour 0x33171717 is ARGB with alpha 0x33, which is
                    // 51/255 or about 20% opacity.
                    Switch(
                        checked = taking,
                        onCheckedChange = onToggleTaking,
                        modifier = Modifier.height(24.dp).width(40.dp),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = NcColors.ink,
                            checkedTrackColor = Color.White,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = Color(0x33171717),
                        ),
                    )
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // 金额
        Row(verticalAlignment = Alignment.Bottom) {
            // balance goes straight to Fmt.money, so this card does no rounding or sign handling
            // of its own.
            Text(
                Fmt.money(balance),
                color = NcColors.onPrimary, fontSize = NcText.huge, fontWeight = FontWeight.Bold,
            )
            // The settlement link is shown only for drivers. With the default empty
            // onOpenSettlement, a tap does nothing.
            if (role.equals("DRIVER", ignoreCase = true)) {
                Spacer(Modifier.width(10.dp))
                // 司机侧：金额旁入口 → 收支明细（结算记录）
                Text(
                    "收支明细 ›",
                    modifier = Modifier
                        .clickable { onOpenSettlement() }
                        .padding(horizontal = 2.dp, vertical = 4.dp),
                    color = NcColors.onPrimarySoft, fontSize = NcText.xs,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // 角色差异化的快捷指标
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Each branch emits exactly four stats, and SpaceBetween spreads them across the full
            // width. An unrecognized role falls to the else branch.
            when (role.uppercase()) {
                "DRIVER" -> {
                    // Each stat hands num or money the stats object plus more than one key name
                    // for the same figure. Counts go through num and amounts through money.
                    NcStatDark(num(stats, "todayOrders", "todayOrderCount"), "今日订单")
                    NcStatDark(num(stats, "totalOrders", "orderCount"), "累计订单")
                    NcStatDark(money(stats, "todayIncome", "todayIncomeAmount"), "今日收入")
                    NcStatDark(num(stats, "completedOrders", "completedCount"), "已完成")
                }
                "DEMANDER" -> {
                    // For demanders the four stats are orders awaiting a driver, in transport,
                    // completed, and total demand posted.
                    NcStatDark(num(stats, "pendingCount", "publishedCount", "waitingCount"), "待接单")
                    NcStatDark(num(stats, "transportingCount", "inProgressCount"), "运输中")
                    NcStatDark(num(stats, "completedCount", "completedOrders"), "已完成")
                    NcStatDark(num(stats, "totalDemand", "demandCount", "totalCount"), "累计货源")
                }
                else -> {
                    // For other roles the four stats are drivers under the account, demand count,
                    // total commission and commission awaiting settlement, with the last two
                    // formatted as money.
                    NcStatDark(num(stats, "driverCount", "userCount", "subUserCount"), "名下司机")
                    NcStatDark(num(stats, "demandCount", "orderCount"), "需求数")
                    NcStatDark(money(stats, "commission", "totalCommission"), "累计佣金")
                    NcStatDark(money(stats, "pendingCommission", "settlingCommission"), "待结算")
                }
            }
        }
    }
}
