/*
 * Drives MainActivity under Robolectric against a stub mesh server that is started on a fresh port
 * for each test. The tests cover magic-link login, the device list and refresh errors, VPN connect
 * and disconnect, and a session that outlives a restart until logout. They act only through screen
 * texts, then check the stored preferences and the services that were started. login() follows the
 * real path: request a link, open the mailed URL on the stub to confirm it, then continue.
 * nextPoll moves the main looper's clock forward so the app's next timed refresh runs.
 */
package com.renlebex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renlebex.app.api.APIClient
import com.renlebex.app.models.AppState
import com.renlebex.app.vpn.BlackholeVpnService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubserver.MeshServer
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val mesh = MeshServer()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs get() = app.getSharedPreferences("blackhole", Context.MODE_PRIVATE)

    @Before fun setUp() {
        // mesh.start() returns the port it bound. APIClient.baseUrl is set before the activity
        // launches so that even the first request reaches this test's stub.
        APIClient.baseUrl = "http://127.0.0.1:${mesh.start()}/"
        // The factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Launched last, after the base URL and the factory are reset, so the new activity picks
        // up both.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun tearDown() {
        scenario.close()
        mesh.stop()
    }

    /**
     * Polls for up to 10 s until a node with this text exists, and throws on timeout. With
     * substring set to true, a partial match is enough.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Runs f on the activity's thread and carries its result out. r!! fails if f returns null, so
     * this is only for non-null results.
     */
    private fun <T> onActivity(f: (MainActivity) -> T): T {
        var r: T? = null
        scenario.onActivity { r = f(it) }
        return r!!
    }

    /**
     * ViewModelProvider on the activity returns the same AppState instance the screen uses, so the
     * test reads live state.
     */
    private fun state() = onActivity { ViewModelProvider(it)[AppState::class.java] }

    private fun nextPoll() {
        // idleFor advances Robolectric's main-looper clock by 10 s and runs every task that falls
        // due. waitForIdle then lets Compose finish recomposing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        rule.waitForIdle()
    }

    private fun login(email: String) {
        rule.onNodeWithText("Email address").performTextReplacement(email)
        rule.onNodeWithText("Send Magic Link").performClick()
        waitFor("Continue After Verification")
        // readText sends a GET to the mailed link, which confirms it on the stub before Continue
        // is pressed.
        URL(mesh.mail[email]).readText()
        rule.onNodeWithText("Continue After Verification").performClick()
        waitFor("Logout")
    }

    /**
     * Covers three steps: an invalid address shows an error; pressing Continue before the link is
     * opened shows the not-verified hint; after the link is opened, login completes. It then
     * checks the device's address and that the stored email and token match the client's.
     */
    @Test fun magicLinkLogin() {
        rule.onNodeWithText("Email address").performTextInput("not-an-email")
        rule.onNodeWithText("Send Magic Link").performClick()
        waitFor("Error: invalid email address")

        rule.onNodeWithText("Email address").performTextReplacement("ann@example.com")
        rule.onNodeWithText("Send Magic Link").performClick()
        waitFor("Check your email and click the link.")
        rule.onNodeWithText("Continue After Verification").performClick()
        waitFor("Not verified yet \u2014 tap again in a moment.")

        URL(mesh.mail["ann@example.com"]).readText()
        rule.onNodeWithText("Continue After Verification").performClick()
        waitFor("Logout")
        rule.onNodeWithText("100.64.0.1").assertExists()
        assertEquals("ann@example.com", prefs.getString("user_email", null))
        assertEquals(state().api.getDeviceToken(), prefs.getString("device_token", null))
    }

    @Test fun deviceListAndConnectionError() {
        login("bob@example.com")
        waitFor("robolectric  100.64.0.1  online")
        // A second device of the same account shows at the next refresh.
        runBlocking {
            // A separate APIClient registers and joins a device named laptop under the same email.
            // The next refresh must list it with address 100.64.0.2.
            val other = APIClient()
            other.createDeviceToken(other.pollMagicLink("bob@example.com").token!!)
            other.meshJoin(other.registerDevice("laptop").id, "")
        }
        nextPoll()
        waitFor("laptop  100.64.0.2", substring = true)

        // With the stub stopped, the next refresh fails. The error banner must appear, and Dismiss
        // must remove it.
        mesh.stop()
        nextPoll()
        waitFor("Connection error: ", substring = true)
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Connection error: ", substring = true).assertDoesNotExist()
    }

    /**
     * setPrepareResult(consent) makes VpnService.prepare return an intent, so Connect must start
     * the consent screen for a result. A cancelled result starts no service and leaves Connect
     * shown.
     */
    @Test fun connectAsksPermissionThenStartsAndStopsService() {
        login("cy@example.com")
        val consent = Intent("android.net.vpn.CONSENT")
        ShadowVpnService.setPrepareResult(consent)
        val activity = onActivity { shadowOf(it) }
        rule.onNodeWithText("Connect").performClick()
        rule.waitForIdle()
        assertEquals(consent, activity.peekNextStartedActivityForResult().intent)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertNull(shadowOf(app).nextStartedService)
        rule.onNodeWithText("Connect").assertExists()

        rule.onNodeWithText("Connect").performClick()
        rule.waitForIdle()
        // prepare returns null from now on, as it does once the user has granted permission.
        ShadowVpnService.setPrepareResult(null) // the user allows it
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor("Disconnect")
        val start = shadowOf(app).nextStartedService
        assertEquals(BlackholeVpnService::class.java.name, start.component!!.className)
        assertEquals("100.64.0.1", start.getStringExtra("virtual_ip"))
        // The start intent carries the device's virtual IP and the stored device token as extras.
        assertEquals(prefs.getString("device_token", null), start.getStringExtra("device_token"))

        rule.onNodeWithText("Disconnect").performClick()
        waitFor("Connect")
        // Disconnect sends the service an intent with action STOP; the test checks for that
        // intent.
        assertEquals("STOP", shadowOf(app).nextStartedService.action)

        // Logging out while connected stops the tunnel too.
        rule.onNodeWithText("Connect").performClick()
        waitFor("Disconnect")
        assertEquals(BlackholeVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        rule.onNodeWithText("Logout").performClick()
        waitFor("Send Magic Link")
        assertEquals("STOP", shadowOf(app).nextStartedService.action)
    }

    /**
     * The session survives a relaunch because the token is kept in preferences. Logout clears
     * device_token. A later launch starts on the login screen.
     */
    @Test fun sessionSurvivesRestartUntilLogout() {
        login("dee@example.com")
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("robolectric  100.64.0.1  online")

        rule.onNodeWithText("Logout").performClick()
        waitFor("Send Magic Link")
        assertNull(prefs.getString("device_token", null))
        // Polling ends with the session: no refresh runs without a token.
        nextPoll()
        // Passes only if waitUntil times out: no error appears within 2 s after the clock moves
        // forward, which shows that no refresh request ran.
        assertTrue(runCatching { rule.waitUntil(2000) { state().error.value != null } }.isFailure)

        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Send Magic Link")
    }
}
