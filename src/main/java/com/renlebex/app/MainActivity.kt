package com.renlebex.app

import android.content.Context
import android.net.VpnService
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlebex.app.models.AppState
import com.renlebex.app.ui.LoginScreen
import com.renlebex.app.ui.theme.BlackholeTheme

class MainActivity : ComponentActivity() {
    private val state: AppState by viewModels()

    // The system's VPN consent dialog; connects once the user allows it.
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) state.connect(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BlackholeTheme {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val loggedIn by state.isLoggedIn.collectAsState()
                    if (loggedIn) MeshScreen() else LoginScreen(state)
                }
            }
        }
    }

    private fun toggleVpn() {
        if (state.isConnected.value) {
            state.disconnect(this)
            return
        }
        val consent = VpnService.prepare(this)
        if (consent != null) vpnPermission.launch(consent) else state.connect(this)
    }

    @Composable
    private fun MeshScreen() {
        val name by state.deviceName.collectAsState()
        val ip by state.virtualIP.collectAsState()
        val connected by state.isConnected.collectAsState()
        val devices by state.devices.collectAsState()
        val error by state.error.collectAsState()
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text(name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(ip, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { toggleVpn() }, modifier = Modifier.fillMaxWidth()) {
                Text(if (connected) "Disconnect" else "Connect")
            }
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
                TextButton(onClick = { state.clearError() }) { Text("Dismiss") }
            }
            Text("Devices", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
            LazyColumn(Modifier.weight(1f)) {
                items(devices) { d ->
                    Text("${d.name}  ${d.virtualIP}  ${if (d.isOnline) "online" else "offline"}", modifier = Modifier.padding(vertical = 6.dp))
                }
            }
            OutlinedButton(onClick = { state.logout() }, modifier = Modifier.fillMaxWidth()) {
                Text("Logout")
            }
        }
    }

    class Office {
        var name: String = ""
        var url: String = ""
        var icon: String = ""
        var color: String = ""
        var inapp: Int = 0
    }

    // Rows are built in code (the row layout id callers pass is not inflated): the office's name,
    // with the drawable its icon names beside it when the app has one.
    class OfficeAdapter(context: Context, resource: Int, list: List<Office>) : ArrayAdapter<Office>(context, resource, list) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val office = getItem(position)!!
            val row = convertView as? TextView ?: TextView(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                compoundDrawablePadding = 24
                setPadding(32, 24, 32, 24)
            }
            row.text = office.name
            val icon = context.resources.getIdentifier(office.icon, "drawable", context.packageName)
            row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            return row
        }
    }
}
