/*
 * Tests the in-app update flow against a published manifest and package. The tests cover a manual
 * check that fails and then reports up to date, an offer on cold start, resuming a partial
 * download and content and signer checks before install. They also cover a remembered dismissal,
 * closing the sheet during a download and removing the progress notification after a failed
 * download. SigningPm replaces hasSigningCertificate so that signer bytes are really compared, and
 * sign() sets the signers for both the installed app and the downloaded archive.
 * UpdateManager.dismiss runs after each test.
 */
package com.velvivio.app

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.espresso.Espresso.pressBack
import com.velvivio.core.update.UpdateManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

/** The in-app update against the stand-in's manifest and APK (channel "user", this build is 16). */
@Config(shadows = [UpdateTest.SigningPm::class])
class UpdateTest : AppTestBase() {
    /** As the system does: a certificate counts when the installed package is signed with it (Robolectric has no such check). */
    @Implements(className = "android.app.ApplicationPackageManager")
    class SigningPm : ShadowApplicationPackageManager() {
        /**
         * Reads the installed package's signers through the shadow and matches [certificate]
         * against any of them by bytes. An unknown package or missing signingInfo gives false.
         */
        @Implementation
        protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
            shadowOf(RuntimeEnvironment.getApplication().packageManager).getInternalMutablePackageInfo(packageName)
                ?.signingInfo?.apkContentsSigners.orEmpty().any { it.toByteArray().contentEquals(certificate) }
    }

    /**
     * A fixed package body of 300,000 bytes. Its reversed copy has the same size but different
     * content, which makes the downloaded package fail the content check.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Final path of the version 17 package; the interrupted download sits beside it with a .part
     * suffix.
     */
    private val file get() = File(app.cacheDir, "apk/velvivio-17.apk")

    @After fun resetUpdate() = UpdateManager.dismiss(app)

    /**
     * Builds a SigningInfo holding one signature made from the bytes of [cert].
     */
    private fun signers(cert: String) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }

    /** The app is signed with [own]; the downloaded archive parses as this package signed with [archive]. */
    private fun sign(own: String, archive: String) {
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signers(own)
        pm.setPackageArchiveInfo(file.absolutePath, PackageInfo().apply { packageName = app.packageName; signingInfo = signers(archive) })
        // Reports the app as allowed to request package installs, so the install step can go
        // ahead.
        pm.setCanRequestPackageInstalls(true)
    }

    @Test fun manualCheckFailsThenIsUpToDate() {
        launch(); click("我的", exact = true)
        // Nothing is published yet, so the check fails.
        click("检查更新"); waitToast("检查更新失败，请检查网络后重试")
        assertTrue(none("发现新版本"))
        server.publishUpdate("user", 16, "1.0.15", apk)
        // Version 16 is this build, so it is reported as the latest.
        click("检查更新"); waitToast("已是最新版本 v1.0.15（16）")
    }

    @Test fun coldStartOffersTheUpdateThenResumesVerifiesAndInstalls() {
        server.publishUpdate("user", 17, "1.0.16", apk, changelog = "修复抢单卡顿\n新增牛价提醒")
        sign("velvivio-release", "velvivio-release")
        // Half of the package is already on disk from an interrupted download.
        File(app.cacheDir, "apk").mkdirs(); File(app.cacheDir, "apk/velvivio-17.apk.part").writeBytes(apk.copyOf(120_000))
        launch()
        waitText("发现新版本 v1.0.16"); waitText("新增牛价提醒")
        click("立即更新"); waitText("安装更新", 15_000)
        assertArrayEquals(apk, file.readBytes())
        click("安装更新")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The package is handed out as a content URI under the app's file provider, not as a file
        // path.
        assertEquals("content://com.velvivio.app.fileprovider/apk/velvivio-17.apk", i.data.toString())
        // The installer gets read access to that URI through the grant flag.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun badMd5AndForeignSignatureAreRefused() {
        server.publishUpdate("user", 17, "1.0.16", apk)
        sign("velvivio-release", "someone-else")
        launch(); waitText("发现新版本 v1.0.16")
        // The package served no longer matches the manifest the app checked.
        server.publishUpdate("user", 17, "1.0.16", apk.reversedArray())
        click("立即更新"); waitText("安装包校验失败，请重新下载", 15_000)
        // A failed check deletes the downloaded file.
        assertFalse(file.exists())
        server.publishUpdate("user", 17, "1.0.16", apk)
        // Now the content matches, so the signer check fails next, because the archive is signed
        // with someone-else.
        click("重试"); waitText("安装包签名校验失败，请重新下载", 15_000)
        assertFalse(file.exists())
    }

    @Test fun dismissRemembersTheVersion() {
        server.publishUpdate("user", 17, "1.0.16", apk)
        launch(); waitText("发现新版本 v1.0.16")
        click("稍后再说")
        compose.waitUntil(8000) { none("发现新版本") }
        // The dismissal is remembered for version 17 only.
        assertTrue(UpdateManager.wasDismissedRecently(app, 17)); assertFalse(UpdateManager.wasDismissedRecently(app, 18))
        // A check the user starts still offers it.
        click("我的", exact = true); click("检查更新"); waitText("发现新版本 v1.0.16")
    }

    @Test fun closingTheSheetDuringADownloadKeepsItClosed() {
        server.publishUpdate("user", 17, "1.0.16", apk)
        launch(); waitText("发现新版本 v1.0.16")
        // The package comes late, so the download still runs when the user closes the sheet.
        server.delayNext("velvivio-user-17.apk", 1500)
        click("立即更新"); waitText("取消下载")
        pressBack()
        compose.waitUntil(8000) { none("发现新版本") }
        // Waiting past the 1.5 s delay lets the held download finish; the sheet must not come
        // back.
        Thread.sleep(3000); compose.waitForIdle()
        assertTrue(none("发现新版本"))
    }

    @Test fun aFailedDownloadTakesItsProgressNotificationAway() {
        // 7 MB: the first read samples 0 %, which posts a progress notification.
        val big = ByteArray(7_000_000) { (it % 251).toByte() }
        server.publishUpdate("user", 17, "1.0.16", big)
        launch(); waitText("发现新版本 v1.0.16")
        server.publishUpdate("user", 17, "1.0.16", big.reversedArray())
        click("立即更新"); waitText("安装包校验失败，请重新下载", 15_000)
        // The progress notification posted for the download must be gone after the failure.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4302))
    }
}
