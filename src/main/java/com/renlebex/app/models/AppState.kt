/*
 * Holds the app's session and VPN state as observable flows and saves the token, email, device ID
 * and virtual IP in private shared preferences. If a token was saved, creating the model restores
 * the logged-in state and starts polling the device list; login does the same with a new token.
 * Connect and disconnect start or stop the VPN service through intents that carry the stored
 * virtual IP and the client's token. Logout clears the preferences and the token, cancels polling
 * and stops the service if it is connected.
 */
package com.renlebex.app.models

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renlebex.app.api.APIClient
import com.renlebex.app.vpn.BlackholeVpnService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppState(app: Application) : AndroidViewModel(app) {
    /**
     * The keys here are device_token, user_email, virtual_ip and device_id, and logout's clear
     * removes all of them.
     */
    private val prefs = app.getSharedPreferences("blackhole", Context.MODE_PRIVATE)
    val api = APIClient()

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _virtualIP = MutableStateFlow("")
    val virtualIP: StateFlow<String> = _virtualIP.asStateFlow()

    private val _deviceName = MutableStateFlow(Build.MODEL)
    val deviceName: StateFlow<String> = _deviceName.asStateFlow()

    private val _userEmail = MutableStateFlow("")
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    private val _devices = MutableStateFlow(listOf<Device>())
    val devices: StateFlow<List<Device>> = _devices.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var polling: Job? = null

    /**
     * A saved token alone counts as logged in, and a missing email or virtual IP falls back to an
     * empty string.
     */
    init {
        val savedToken = prefs.getString("device_token", null)
        if (savedToken != null) {
            api.setDeviceToken(savedToken)
            _userEmail.value = prefs.getString("user_email", "") ?: ""
            _virtualIP.value = prefs.getString("virtual_ip", "") ?: ""
            _isLoggedIn.value = true
            startPolling()
        }
    }

    /**
     * The token is set on the client before polling starts, so the first refresh already sends it.
     */
    fun login(token: String, email: String) {
        api.setDeviceToken(token)
        prefs.edit()
            .putString("device_token", token)
            .putString("user_email", email)
            .apply()
        _userEmail.value = email
        _isLoggedIn.value = true
        startPolling()
    }

    fun saveDeviceInfo(deviceID: String, virtualIP: String) {
        prefs.edit()
            .putString("device_id", deviceID)
            .putString("virtual_ip", virtualIP)
            .apply()
        _virtualIP.value = virtualIP
    }

    /**
     * If VpnService.prepare returns an intent, the method returns early and leaves isConnected
     * unchanged.
     */
    fun connect(context: Context) {
        val prepareIntent = VpnService.prepare(context)
        if (prepareIntent != null) {
            // VPN permission has not been granted yet
            return
        }
        val intent = Intent(context, BlackholeVpnService::class.java)
        intent.putExtra("virtual_ip", _virtualIP.value)
        intent.putExtra("device_token", api.getDeviceToken())
        context.startForegroundService(intent)
        // This flag is set right after the start request, not from any signal the service sends
        // back.
        _isConnected.value = true
    }

    fun disconnect(context: Context) {
        val intent = Intent(context, BlackholeVpnService::class.java)
        intent.action = "STOP"
        context.startService(intent)
        _isConnected.value = false
    }

    fun logout() {
        prefs.edit().clear().apply()
        api.setDeviceToken(null)
        polling?.cancel()
        if (_isConnected.value) disconnect(getApplication())
        _isLoggedIn.value = false
        _isConnected.value = false
    }

    fun lastEmail(): String? = prefs.getString("user_email", null)

    fun clearError() {
        _error.value = null
    }

    /**
     * Failures become an error message instead of being thrown, and the previous device list stays
     * in place.
     */
    suspend fun refreshDevices() {
        try {
            _devices.value = api.getMeshStatus()
        } catch (e: Exception) {
            _error.value = "Connection error: ${e.message}"
        }
    }

    /**
     * Each call stores a new job in polling, and the loop stops when that job or viewModelScope is
     * cancelled.
     */
    private fun startPolling() {
        polling = viewModelScope.launch {
            while (isActive) {
                try {
                    refreshDevices()
                } catch (e: Exception) {
                    // keep polling after a failed refresh
                }
                // Waiting 10000 ms between runs gives about one refresh every ten seconds, plus
                // the time each request takes.
                delay(10000)
            }
        }
    }
}
