/*
 * Runs a foreground VPN service that, when started with a virtual IP and a device token, opens a
 * tunnel interface and has a background thread read packets from it. The running flag and
 * vpnInterface are shared by startVpn, that thread and stopVpn. stopVpn clears the flag and closes
 * the interface, and the loop then ends on its next check or when a read throws. A "STOP" action
 * and onDestroy both go through stopVpn.
 */
package com.renlebex.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.renlebex.app.MainActivity
import java.io.FileInputStream
import java.nio.ByteBuffer

class BlackholeVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var running = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") {
            stopVpn()
            return START_NOT_STICKY
        }
        // If either extra is missing, the service returns without going foreground or building a
        // tunnel.
        val virtualIP = intent?.getStringExtra("virtual_ip") ?: return START_NOT_STICKY
        val deviceToken = intent.getStringExtra("device_token") ?: return START_NOT_STICKY
        startForeground(NOTIFICATION_ID, buildNotification())
        startVpn(virtualIP, deviceToken)
        return START_STICKY
    }

    private fun startVpn(virtualIP: String, deviceToken: String) {
        running = true
        val builder = Builder()
            .setSession("Blackhole")
            .addAddress(virtualIP, 24)
            .addRoute("100.64.0.0", 10)
            .addDnsServer("1.1.1.1")
            .setMtu(1420)
        // Closing any interface left from an earlier start keeps only one tunnel descriptor open.
        vpnInterface?.close()
        // establish returns null when the tunnel cannot be created, and the service then stops
        // itself.
        val tunnel = builder.establish() ?: return stopVpn()
        vpnInterface = tunnel

        // Reads packets off the tunnel until stopped; they are not forwarded anywhere.
        Thread {
            val fd = tunnel.fileDescriptor
            val input = FileInputStream(fd)
            // 32767 bytes is well above the 1420 MTU, so one read holds a whole packet. Reads fill
            // the backing array directly, so clear only resets the buffer's bookkeeping.
            val buf = ByteBuffer.allocate(32767)
            while (running) {
                buf.clear()
                try { input.read(buf.array()) } catch (e: Exception) { break }
            }
        }.start()
    }

    private fun stopVpn() {
        running = false
        vpnInterface?.close()
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on first use and reused after that.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN Status", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Blackhole")
            .setContentText("Mesh VPN active")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() { stopVpn(); super.onDestroy() }

    companion object {
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "blackhole_vpn"
    }
}
