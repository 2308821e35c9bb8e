package com.velvivio.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import coil.Coil
import com.velvivio.app.data.Repo
import com.velvivio.core.auth.OneClickLogin
import com.velvivio.core.net.Http
import com.velvivio.core.net.Session
import com.velvivio.core.push.PushCenter
import com.velvivio.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Starts the stand-in server in-process, points the app at it, and drives MainActivity as a user does. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    lateinit var server: StandInServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Compose's global apply loop stays stopped after a JVM's first test: snapshot writes are applied on the main
     * looper, and any left over from the last test are applied before the rule first waits for idle.
     */
    @get:Rule(order = 0) val applyWrites = TestRule { base, _ ->
        object : Statement() { override fun evaluate() { applyOnMain; Snapshot.sendApplyNotifications(); base.evaluate() } }
    }

    @Before fun startBackend() {
        server = StandInServer().start()
        Http.backend = server.origin
    }

    @After fun stopBackend() {
        scenario?.close()
        PushCenter.stop()
        OneClickLogin.uninstall()
        server.stop()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /** A user of [role] on the stand-in, logged in through the app's own Repo; then the app starts. */
    fun launchAs(role: String, phone: String = "13800000001", password: String = "pass1234"): ActivityScenario<MainActivity> {
        server.seedUser(phone, password, role, "测试用户")
        runBlocking { Repo(Session.user(app)).loginByPassword(phone, password) }
        return launch()
    }

    /** Waits for [text] on screen; on time-out the failure shows what the screen holds. */
    fun waitText(text: String, timeoutMs: Long = 15000) = runCatching {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse { throw AssertionError("no '$text' on screen:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)) }

    fun node(text: String): SemanticsNodeInteraction = compose.onAllNodesWithText(text, substring = true)[0]

    /** Clicks the first clickable node showing [text]. */
    fun click(text: String, exact: Boolean = false) {
        waitText(text)
        compose.onAllNodes(hasText(text, substring = !exact) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Waits for [cond], running the paused main looper meanwhile, as a device would. */
    fun until(timeoutMs: Long = 15000, cond: () -> Boolean) = compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** Answers the image picker the app just opened with [img]. */
    fun answerPicker(img: File) = scenario!!.onActivity { a ->
        shadowOf(a).let { it.receiveResult(it.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(img))) }
    }

    /** A small real PNG, as a picked photo. */
    fun png(name: String, width: Int = 8) = File(app.cacheDir, name).apply { outputStream().use { Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /** Whether the app's image loader holds the image at [url], fetched and decoded. */
    fun imageShown(url: String) = Coil.imageLoader(app).memoryCache!!.keys.any { it.key == url }

    /** Opens a bottom-bar tab. */
    fun tab(label: String) = click(label, exact = true)

    /** Types into the text field labelled [label]. */
    fun type(label: String, text: String) {
        waitText(label)
        compose.onAllNodes(hasText(label, substring = true) and hasSetTextAction())[0].performTextReplacement(text)
    }

    private val seenToasts = mutableListOf<String>()

    /** Waits for a toast containing [text]; the condition runs the paused main looper, as a device would. */
    fun waitToast(text: String, timeoutMs: Long = 15000) = runCatching {
        until(timeoutMs) {
            ShadowToast.getTextOfLatestToast()?.let { if (seenToasts.lastOrNull() != it) seenToasts += it }
            seenToasts.any { it.contains(text) }
        }
    }
        .getOrElse { throw AssertionError("no toast '$text' among $seenToasts") }

    companion object {
        private val applyOnMain by lazy { Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } } }
    }
}
