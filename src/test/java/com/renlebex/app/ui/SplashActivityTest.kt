package com.renlebex.app.ui

import android.os.Looper
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk
import com.renlebex.app.MainActivity
import com.renlebex.app.isInitElva
import com.renlebex.app.setInitElva
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.AccountServer

// Idles the main looper until the value is there (background work posts its results to it).
fun <T> waitFor(what: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val server = AccountServer()

    @Before fun setUp() {
        CommUrlApi.serverUrl = "http://127.0.0.1:${server.start()}/"
        setInitElva(false)
        ELvaChatServiceSdk.initCalls.clear()
    }

    @After fun tearDown() {
        server.stop()
        // lets Compose's snapshot manager apply what MainActivity wrote, or later Compose tests never go idle
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launchThroughChain(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = waitFor { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        return splash
    }

    @Test fun launchRunsInfoUpdateNodeChainThenOpensMain() {
        val splash = launchThroughChain()
        // info stored (a guest: not logged in, no VIP), the node of the default line fetched and switched to
        assertEquals(false, CommUrlApi.isLogin(splash))
        assertTrue(CommUrlApi.endtime(splash) > 0)
        assertEquals("11", CommUrlApi.getLocalKV(splash, CommUrlApi.LINE_KEY))
        assertTrue(CommUrlApi.getLocalKV(splash, CommUrlApi.NODE_KEY).contains("\"port\""))
        assertTrue(isInitElva())
        assertEquals(1, ELvaChatServiceSdk.initCalls.size)
        // a second launch does not initialise the chat SDK again
        launchThroughChain()
        assertEquals(1, ELvaChatServiceSdk.initCalls.size)
    }

    @Test fun launchGoesStraightToMainWhileItRuns() {
        launchThroughChain()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // no looper idling, no server: MainActivity is opened from onCreate itself
        server.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // once MainActivity is gone, the launch runs the chain again
        main.pause().stop().destroy()
        val again = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        assertEquals(null, shadowOf(again).nextStartedActivity)
        assertEquals(false, again.isFinishing)
    }
}
