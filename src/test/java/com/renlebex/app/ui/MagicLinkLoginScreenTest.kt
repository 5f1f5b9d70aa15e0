/*
 * Sets MagicLinkLoginScreen on a Compose test rule with a real AppState and walks the email login
 * against MeshServer on a local port. Fields and buttons are found by their visible labels, and
 * each step that waits on the network uses waitUntil with a 10 second limit. Login is judged by
 * AppState's virtualIP, isLoggedIn and lastEmail.
 */
package com.renlebex.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.renlebex.app.api.APIClient
import com.renlebex.app.models.AppState
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.MeshServer
import java.net.URL

// MagicLinkLoginScreen.kt's screen (another version's; no route leads to it) against the mesh stub.
@RunWith(RobolectricTestRunner::class)
class MagicLinkLoginScreenTest {
    @get:Rule val rule = createComposeRule()
    private val mesh = MeshServer()
    private lateinit var state: AppState

    @Before fun setUp() {
        // baseUrl is set before AppState is built, so every call the screen makes goes to the mesh
        // server.
        APIClient.baseUrl = "http://127.0.0.1:${mesh.start()}/"
        state = AppState(ApplicationProvider.getApplicationContext())
        rule.setContent { MagicLinkLoginScreen(state) }
    }

    @After fun tearDown() {
        state.viewModelScope.cancel() // its device polling would outlive the test
        mesh.stop()
    }

    /**
     * Waits up to 10 seconds until at least one node shows the text; taking a label keeps this
     * private member apart from the package-level waitFor.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun linkThenPollingLogsIn() {
        rule.onNodeWithText("Your email").performTextReplacement("eve.example.com")
        // Without an @ the send button stays disabled; eve@example enables it, and the error is
        // expected only after the click.
        rule.onNodeWithText("Send magic link").assertIsNotEnabled()
        rule.onNodeWithText("Your email").performTextReplacement("eve@example")
        rule.onNodeWithText("Send magic link").performClick()
        waitFor("Error: invalid email address")

        rule.onNodeWithText("Your email").performTextReplacement("eve@example.com")
        rule.onNodeWithText("Send magic link").performClick()
        waitFor("Magic link sent — check your inbox.")
        rule.onNodeWithText("I clicked the link").performClick()
        // Before the link is opened, asking whether it was clicked gives the not-confirmed
        // message.
        waitFor("Not confirmed yet. Try again in a moment.")

        // Opening the link that mesh.mail holds for the address is what lets the next poll log in.
        URL(mesh.mail["eve@example.com"]).readText()
        rule.onNodeWithText("I clicked the link").performClick()
        // saveDeviceInfo is the last step of the login.
        rule.waitUntil(10000) { state.virtualIP.value == "100.64.0.1" }
        assertTrue(state.isLoggedIn.value)
        assertEquals("eve@example.com", state.lastEmail())
    }

    @Test fun verifiedEmailLogsInAtOnceAndDifferentEmailGoesBack() {
        rule.onNodeWithText("Your email").performTextReplacement("fay@example.com")
        rule.onNodeWithText("Send magic link").performClick()
        waitFor("I clicked the link")
        // Going back to the form must drop the sent notice and enable the send button again.
        rule.onNodeWithText("Use a different email").performClick()
        rule.onNodeWithText("Send magic link").assertIsEnabled()
        rule.onNodeWithText("Magic link sent — check your inbox.").assertDoesNotExist()

        URL(mesh.mail["fay@example.com"]).readText()
        rule.onNodeWithText("Send magic link").performClick()
        rule.waitUntil(10000) { state.virtualIP.value == "100.64.0.1" }
        assertTrue(state.isLoggedIn.value)
        rule.onNodeWithText("I clicked the link").assertDoesNotExist()
    }
}
