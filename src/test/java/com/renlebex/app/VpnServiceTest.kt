/*
 * Tests BlackholeVpnService's onStartCommand under Robolectric, with VpnService.Builder replaced
 * by ShadowVpnBuilder. The shadow's companion lists record each requested address and each
 * descriptor handed out. clear() resets those lists and the refused flag before each test, because
 * they are static and would otherwise carry over. The tests cover a valid start that goes to the
 * foreground, a restart with a new address that replaces the tunnel, the STOP action, a refused
 * tunnel, and starts with missing extras.
 */
package com.renlebex.app

import android.app.Service
import android.content.Intent
import com.renlebex.app.vpn.BlackholeVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File

// Robolectric can't build a tunnel (addAddress needs libcore's InetAddress.parseNumericAddress):
// this records the address the service asks for and hands out a descriptor of an empty file, or
// nothing when the tunnel is refused.
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * RealObject gives the shadow the real builder, so each method can return it and chained
     * builder calls keep working.
     */
    @field:RealObject lateinit var builder: VpnService.Builder
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "$address/$prefixLength" }
    /**
     * Routes and DNS servers are accepted and dropped; the tests do not check them.
     */
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder
    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder
    /**
     * When refused is set, establish returns null. Otherwise it opens a new empty temp file
     * read-only and keeps the descriptor, so tests can later check whether the service closed it.
     */
    @Implementation fun establish(): ParcelFileDescriptor? = if (refused) null else
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY).also { tunnels += it }
    /**
     * These are companion (static) fields, shared by every shadow instance and every test in the
     * same process.
     */
    companion object { val addresses = mutableListOf<String>(); val tunnels = mutableListOf<ParcelFileDescriptor>(); var refused = false }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnServiceTest {
    @Before fun clear() { ShadowVpnBuilder.addresses.clear(); ShadowVpnBuilder.tunnels.clear(); ShadowVpnBuilder.refused = false }

    @Test fun startsInForegroundAndStops() {
        val controller = Robolectric.buildService(BlackholeVpnService::class.java).create()
        val service = controller.get()
        val start = Intent().putExtra("virtual_ip", "100.64.0.7").putExtra("device_token", "tok")
        // A start with both extras asks for START_STICKY and requests its address with a /24
        // prefix.
        assertEquals(Service.START_STICKY, service.onStartCommand(start, 0, 1))
        assertEquals(listOf("100.64.0.7/24"), ShadowVpnBuilder.addresses)
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification's tap intent must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // A new address replaces the tunnel; the old descriptor is closed.
        service.onStartCommand(Intent(start).putExtra("virtual_ip", "100.64.0.8"), 0, 2)
        // The second start builds a new tunnel. The first descriptor is then invalid because the
        // service closed it, and the second is still open.
        assertEquals(2, ShadowVpnBuilder.tunnels.size)
        assertFalse(ShadowVpnBuilder.tunnels[0].fileDescriptor.valid())
        assertTrue(ShadowVpnBuilder.tunnels[1].fileDescriptor.valid())

        // The STOP action must take the service out of the foreground and make it stop itself.
        service.onStartCommand(Intent().setAction("STOP"), 0, 3)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun refusedTunnelStopsService() {
        ShadowVpnBuilder.refused = true
        val service = Robolectric.buildService(BlackholeVpnService::class.java).create().get()
        service.onStartCommand(Intent().putExtra("virtual_ip", "100.64.0.7").putExtra("device_token", "tok"), 0, 1)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun startWithoutExtrasDoesNothing() {
        val service = Robolectric.buildService(BlackholeVpnService::class.java).create().get()
        // Both a null intent and one without device_token return START_NOT_STICKY, post no
        // notification and request no address.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1))
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent().putExtra("virtual_ip", "100.64.0.7"), 0, 2))
        assertNull(shadowOf(service).lastForegroundNotification)
        assertTrue(ShadowVpnBuilder.addresses.isEmpty())
    }
}
