/*
 * Shows one app screen at a time, picked from the current value in UserAppState. Data-carrying
 * screens get their fields from that value. It then checks the shared UpdateManager state and, for
 * some update states, also shows UpdateSheet after the screen content. Each button on the sheet
 * calls UpdateManager straight back, which changes the state read here.
 */
package com.velvivio.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velvivio.app.screens.DemandDetailScreen
import com.velvivio.app.screens.CommissionScreen
import com.velvivio.app.screens.AboutScreen
import com.velvivio.app.screens.AddressScreen
import com.velvivio.app.screens.CouponScreen
import com.velvivio.app.screens.DemoTrackScreen
import com.velvivio.app.screens.FeedbackScreen
import com.velvivio.app.screens.IntermediaryScreen
import com.velvivio.app.screens.InvoiceScreen
import com.velvivio.app.screens.InviteScreen
import com.velvivio.app.screens.MarketScreen
import com.velvivio.app.screens.NoticeScreen
import com.velvivio.app.screens.OrderDetailScreen
import com.velvivio.app.screens.PointMapScreen
import com.velvivio.app.screens.ProfileEditScreen
import com.velvivio.app.screens.PublishScreen
import com.velvivio.app.screens.RegisterScreen
import com.velvivio.app.screens.SettingsScreen
import com.velvivio.app.screens.StatementScreen
import com.velvivio.app.screens.SubUserScreen
import com.velvivio.app.screens.TrackScreen
import com.velvivio.app.screens.TripRecordsScreen
import com.velvivio.app.screens.VehicleScreen
import com.velvivio.app.screens.VerifyScreen
import com.velvivio.app.screens.WalletScreen
import com.velvivio.app.screens.WaybillScreen
import com.velvivio.app.screens.LoginScreen
import com.velvivio.core.geo.GeoPoint
import com.velvivio.core.update.UpdateManager
import com.velvivio.core.update.UpdateSheet
import com.velvivio.core.update.UpdateState

/**
 * The context is only passed to the UpdateManager actions; state supplies the screen to show.
 */
@Composable
internal fun UserAppContent(
    context: Context,
    state: UserAppState,
) {
    // The Box fills the whole space and pins the screen's content to the top-start corner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Binding the subject to current lets each is-branch read that case's fields through a
        // smart cast.
        when (val current = state.current) {
            // Main opens MainShell, which is not imported from the screens package like the other
            // screens.
            Screen.Main -> MainShell()
            Screen.Login -> LoginScreen()
            Screen.Register -> RegisterScreen()
            Screen.Publish -> PublishScreen()
            Screen.Market -> MarketScreen()
            Screen.Coupons -> CouponScreen()
            Screen.Invoices -> InvoiceScreen()
            Screen.Notices -> NoticeScreen()
            Screen.Settings -> SettingsScreen()
            Screen.Feedback -> FeedbackScreen()
            Screen.ProfileEdit -> ProfileEditScreen()
            Screen.Verify -> VerifyScreen()
            Screen.Vehicles -> VehicleScreen()
            Screen.Addresses -> AddressScreen()
            Screen.About -> AboutScreen()
            Screen.Intermediary -> IntermediaryScreen()
            Screen.Invites -> InviteScreen()
            Screen.Statements -> StatementScreen()
            Screen.SubUsers -> SubUserScreen()
            Screen.Commissions -> CommissionScreen()
            is Screen.DemandDetail -> DemandDetailScreen(current.id, current.seed)
            is Screen.OrderDetail -> OrderDetailScreen(current.id)
            is Screen.Track -> TrackScreen(current.orderId)
            Screen.Wallet -> WalletScreen()
            is Screen.Waybill -> WaybillScreen(current.orderId)
            Screen.TripRecords -> TripRecordsScreen()
            Screen.DemoTrack -> DemoTrackScreen()
            is Screen.PointMap -> PointMapScreen(
                current.title,
                GeoPoint(current.lat, current.lng),
                current.label,
            )
        }
    }
    // The update sheet stays up while an update is pending, or after a failure that still knows the update info
    val updateState = UpdateManager.state
    // Only the first four states, or Failed when it still holds info, show the sheet. For example,
    // Failed with info null shows nothing, and so does any state not listed.
    if (updateState is UpdateState.Available || updateState is UpdateState.Downloading || updateState is UpdateState.Downloaded ||
        updateState is UpdateState.NeedPermission || (updateState is UpdateState.Failed && updateState.info != null)
    ) {
        // Dismiss, download, install and permission actions get the context, but cancel is called
        // without one.
        UpdateSheet(
            state = updateState,
            onDismiss = { UpdateManager.dismiss(context) },
            onDownload = { UpdateManager.download(context) },
            onCancel = { UpdateManager.cancel() },
            onInstall = { UpdateManager.install(context) },
            onOpenPermission = { UpdateManager.openInstallPermission(context) },
        )
    }
}
