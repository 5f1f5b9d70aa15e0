/*
 * Renders a two-step email sign-in: the first button asks the API to send a magic link and flips a
 * saved step flag to polling, and the second polls that link, runs the device setup chain and
 * hands the results to AppState. Four saveable states connect the steps: the email text, the step,
 * a loading flag that disables the shown button during a request, and a status line shared by both
 * steps. Requests run in the composition's coroutine scope and are cancelled if the screen leaves
 * composition.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlebex.app.models.AppState
import kotlinx.coroutines.launch

/**
 * An email field and a button that sends a magic link. After the user clicks the
 * link in their email, tapping the button again polls the verification and, once
 * verified, registers the device and joins the mesh.
 */
@Composable
fun LoginScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    // Kept across configuration changes; it is first shown prefilled with the email AppState last
    // recorded, or empty when there is none.
    val email = rememberSaveable { mutableStateOf(state.lastEmail() ?: "") }
    // Nothing on this screen sets it back to idle, so once a link is sent only the continue button
    // is offered.
    val step = rememberSaveable { mutableStateOf("idle") } // "idle" | "polling"
    val loading = rememberSaveable { mutableStateOf(false) }
    val status = rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(60.dp))
        Text(
            "blackhole",
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )
        Spacer(Modifier.height(8.dp))

        Text(
            "Sign in with your email",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(32.dp))

        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("Email address") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        )

        Spacer(Modifier.height(12.dp))

        if (step.value == "polling") {
            Button(
                onClick = {
                    loading.value = true
                    scope.launch {
                        try {
                            // Polls with the field's current text, so an address edited after
                            // sending is the one polled.
                            val res = state.api.pollMagicLink(email.value)
                            // A reply marked verified but carrying no token still takes the else
                            // branch and shows the not-verified message.
                            if (res.verified && res.token != null) {
                                // Each call needs the one before: the account token yields a
                                // device token, the device registers under its model name, and its
                                // id joins the mesh. AppState is written only after all three
                                // succeed, so a failure part way records no login and shows the
                                // error.
                                val deviceToken = state.api.createDeviceToken(res.token)
                                val deviceResponse = state.api.registerDevice(Build.MODEL)
                                val meshResponse = state.api.meshJoin(deviceResponse.id, "")
                                state.login(deviceToken, email.value)
                                state.saveDeviceInfo(deviceResponse.id, meshResponse.virtualIP)
                            } else {
                                status.value = "Not verified yet \u2014 tap again in a moment."
                            }
                        } catch (e: Exception) {
                            // Any failure above lands here; an exception without a message shows
                            // as Error: null.
                            status.value = "Error: ${e.message}"
                        } finally {
                            // Runs on success, on failure and on the not-verified reply alike,
                            // re-enabling the button.
                            loading.value = false
                        }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            ) {
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Continue After Verification")
                }
            }
        } else {
            Button(
                onClick = {
                    loading.value = true
                    scope.launch {
                        try {
                            state.api.sendMagicLink(email.value)
                            // Moves to polling only if sending did not throw; on failure the send
                            // button stays, with the error below it.
                            step.value = "polling"
                            status.value = "Check your email and click the link."
                        } catch (e: Exception) {
                            status.value = "Error: ${e.message}"
                        } finally {
                            loading.value = false
                        }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            ) {
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Send Magic Link")
                }
            }
        }

        // The last outcome stays visible until replaced, so the check-your-email text remains
        // until a poll overwrites it.
        if (status.value.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                status.value,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(60.dp))
    }
}
