/*
 * Drives a magic-link sign-in against the mesh server through raw JSON posts: the email step asks
 * auth/request for a link, and the polling step asks auth/poll until the server returns a token.
 * Whenever either reply carries a token, the local handleToken chain turns it into a registered,
 * mesh-joined device and records the login in AppState. Screen state lives in plain remember
 * slots, so a configuration change such as rotation drops the typed email and returns the screen
 * to the email step.
 */
package com.renlebex.app.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlebex.app.api.APIClient
import com.renlebex.app.models.AppState
import com.renlebex.app.ui.theme.Blue600 as blue600
import com.renlebex.app.ui.theme.Gray400 as gray400
import com.renlebex.app.ui.theme.Red600 as red600
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows either the email entry or the waiting step, chosen by the step state, which is only ever
 * set to email or polling; both buttons share one loading flag that disables them and shows a
 * spinner while a request runs.
 */
@Composable
fun MagicLinkLoginScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    var email      by remember { mutableStateOf("") }
    var step       by remember { mutableStateOf("email") }   // email | polling
    var statusText by remember { mutableStateOf("") }
    var loading    by remember { mutableStateOf(false) }

    // Completes the login with an account token as the mesh login screen does: device token,
    // device registration and mesh join, then the login is recorded.
    suspend fun handleToken(state: AppState, token: String) {
        val deviceToken = state.api.createDeviceToken(token)
        val device = state.api.registerDevice(Build.MODEL)
        val mesh = state.api.meshJoin(device.id, "")
        // The email here is the screen state read when the chain reaches this line, not a copy
        // taken when the button was tapped.
        state.login(deviceToken, email)
        state.saveDeviceInfo(device.id, mesh.virtualIP)
    }

    Column(
        modifier            = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Blackhole", color = blue600, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text("Mesh VPN", color = gray400, fontSize = 15.sp, modifier = Modifier.padding(bottom = 40.dp, top = 4.dp))

        if (step == "email") {
            OutlinedTextField(
                value         = email,
                onValueChange = { email = it },
                label         = { Text("Your email") },
                modifier      = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction    = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = blue600,
                    focusedLabelColor  = blue600
                )
            )
            Spacer(Modifier.height(16.dp))
            // Enabled only for text containing an at sign while no request runs: a@b enables it,
            // ab keeps it disabled; no other format check is made.
            Button(
                onClick  = {
                    loading = true
                    scope.launch {
                        try {
                            val res = postAuth("auth/request", mapOf("email" to email, "platform" to clientPlatform))
                            // The reply body is parsed as a JSON object; a body that is not valid
                            // JSON throws and is shown through the catch below.
                            val data = JSONObject(res)
                            // A reply that already carries a token skips the polling step entirely
                            // and completes the login at once; any other reply is taken as a sent
                            // link.
                            if (data.has("token")) {
                                handleToken(state, data.getString("token"))
                            } else {
                                step = "polling"
                                statusText = "Magic link sent — check your inbox."
                            }
                        } catch (e: Exception) {
                            // Errors here appear in red under the form, because the step is still
                            // email.
                            statusText = "Error: ${e.message}"
                        } finally { loading = false }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled  = email.contains("@") && !loading,
                colors   = ButtonDefaults.buttonColors(containerColor = blue600)
            ) {
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                else Text("Send magic link", fontWeight = FontWeight.SemiBold)
            }

        } else if (step == "polling") {
            // In the polling step the status text appears in grey above the button, error messages
            // included, since the red line at the bottom is limited to the email step.
            Text(statusText, color = gray400, modifier = Modifier.padding(bottom = 24.dp))
            Button(
                onClick  = {
                    loading = true
                    scope.launch {
                        try {
                            val res  = postAuth("auth/poll", mapOf("email" to email))
                            val data = JSONObject(res)
                            // Without a token, a server-supplied error string is shown if the
                            // reply has one; otherwise the fallback asks the user to try again.
                            if (data.has("token")) handleToken(state, data.getString("token"))
                            else statusText = data.optString("error", "Not confirmed yet. Try again in a moment.")
                        } catch (e: Exception) {
                            statusText = "Error: ${e.message}"
                        } finally { loading = false }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled  = !loading,
                colors   = ButtonDefaults.buttonColors(containerColor = blue600)
            ) {
                if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                else Text("I clicked the link", fontWeight = FontWeight.SemiBold)
            }
            // Going back clears the status but keeps the typed email, so the user can correct it
            // and request a new link.
            TextButton(onClick = { step = "email"; statusText = "" }) {
                Text("Use a different email", color = gray400)
            }
        }

        // Pairs with the grey text in the polling step so each message is shown once, in the style
        // of the current step.
        if (statusText.isNotEmpty() && step == "email") {
            Spacer(Modifier.height(12.dp))
            Text(statusText, color = red600, fontSize = 13.sp)
        }
    }
}

/**
 * Sent as the platform field of auth/request; auth/poll sends only the email.
 */
private const val clientPlatform = "android"

// POSTs the fields as JSON to the mesh server and returns the response body.
private suspend fun postAuth(path: String, fields: Map<String, String>): String = APIClient().call("POST", path, fields)
