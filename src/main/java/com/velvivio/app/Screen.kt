/*
 * Defines the closed set of secondary page destinations, so a `when` over Screen can be exhaustive
 * without an else branch. Destinations without arguments are singleton data objects. Those that
 * need an order id, a demand id or a map point are data classes, and their fields travel with the
 * route.
 */
package com.velvivio.app

import com.velvivio.app.data.DemandItem

/**
 * 二级页面路由。
 *
 * DemandDetail(id) 持有可选的 seed：调用方可传入已有的需求条目。
 */
sealed class Screen {
    data object Main : Screen()

    /**
     * Data class equality covers seed too, so DemandDetail(5) and DemandDetail(5, item) are
     * unequal routes.
     */
    data class DemandDetail(val id: Long, val seed: DemandItem? = null) : Screen()
    data object Addresses : Screen()

    data object Wallet : Screen()
    data object Coupons : Screen()
    data object TripRecords : Screen()
    data object DemoTrack : Screen()
    data object Statements : Screen()
    data object Invoices : Screen()
    data object Settings : Screen()
    data object About : Screen()
    data object Publish : Screen()
    data object Login : Screen()
    data object SubUsers : Screen()
    data object Intermediary : Screen()
    data object Invites : Screen()
    data object Verify : Screen()
    data object Vehicles : Screen()
    data object Commissions : Screen()
    data object ProfileEdit : Screen()
    data object Register : Screen()
    data object Feedback : Screen()
    data object Notices : Screen()
    data class Waybill(val orderId: Long) : Screen()
    data class Track(val orderId: Long) : Screen()
    data class OrderDetail(val id: Long) : Screen()
    data object Market : Screen()
    data class PointMap(val title: String, val lat: Double, val lng: Double, val label: String) : Screen()
}
