/*
 * Calls CommUrlApi's account, info, line and dialog helpers against an AccountServer on a free
 * local port, and checks both the JSON replies and what CommUrlApi keeps locally. setUp points
 * serverUrl at the server before each test, and tearDown stops it. Most calls return the reply
 * body directly, but InfoTask runs as an AsyncTask and is awaited with waitFor. Local state is
 * read back through getLocalKV and the isLogin, isVip and endtime getters.
 */
package com.renlebex.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubserver.AccountServer

@RunWith(RobolectricTestRunner::class)
class CommUrlApiTest {
    /**
     * JUnit makes a new instance per test, so each test gets a server with no accounts, sessions
     * or guests.
     */
    private val server = AccountServer()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        CommUrlApi.serverUrl = "http://127.0.0.1:${server.start()}/"
    }

    /**
     * Tests that stop the server themselves still reach this line; stop clears its reference, so
     * the second call does nothing.
     */
    @After fun tearDown() = server.stop()

    /**
     * getInt throws on a body that is not JSON, so the unreachable-server checks compare the raw
     * string instead.
     */
    private fun code(body: String) = JSONObject(body).getInt("code")

    @Test fun registerThenLoginWrongPasswordRefusedLogout() {
        assertEquals(0, code(CommUrlApi.doRegister(ctx, "alice01", "", "secret1")))
        assertTrue(CommUrlApi.isLogin(ctx))
        assertEquals("alice01", CommUrlApi.getLocalKV(ctx, "user"))
        // The server answers code 1 for an account name that is already taken.
        assertFalse(code(CommUrlApi.doRegister(ctx, "alice01", "", "other12")) == 0)
        CommUrlApi.logout(ctx)
        assertFalse(CommUrlApi.isLogin(ctx))

        val refused = JSONObject(CommUrlApi.doLogin(ctx, "alice01", "", "wrong12"))
        assertFalse(refused.getInt("code") == 0)
        assertTrue(refused.getString("msg").isNotEmpty())
        assertFalse(CommUrlApi.isLogin(ctx))

        assertEquals(0, code(CommUrlApi.doLogin(ctx, "alice01", "", "secret1")))
        assertTrue(CommUrlApi.isLogin(ctx))
        // the server unreachable: "" and the session kept
        server.stop()
        assertEquals("", CommUrlApi.doLogin(ctx, "alice01", "", "secret1"))
        assertEquals("", CommUrlApi.getUserInfo(ctx))
        assertTrue(CommUrlApi.isLogin(ctx))
    }

    private fun refresh() {
        // waitFor keeps idling until the lambda gives a non-null value, so null here means the
        // task has not finished yet.
        val task = CommUrlApi.InfoTask().execute(ctx)
        waitFor { if (task.status == android.os.AsyncTask.Status.FINISHED) true else null }
    }

    @Test fun infoStoredAndReadBackByIsVipEndtime() {
        CommUrlApi.doRegister(ctx, "bob0001", "", "secret1")
        assertFalse(CommUrlApi.isVip(ctx))
        val until = System.currentTimeMillis() / 1000 + 3600
        server.setVip("bob0001", until)
        refresh()
        assertTrue(CommUrlApi.isVip(ctx))
        assertFalse(CommUrlApi.isUnlimit(ctx))
        // The server reports the expire given to setVip unchanged, so the stored end time equals
        // until to the second.
        assertEquals(until, CommUrlApi.endtime(ctx))
        // an expired VIP is no VIP
        server.setVip("bob0001", System.currentTimeMillis() / 1000 - 10)
        refresh()
        assertFalse(CommUrlApi.isVip(ctx))
        // logged out, the refresh takes the guest info
        server.setVip("bob0001", until)
        CommUrlApi.logout(ctx)
        refresh()
        assertFalse(CommUrlApi.isLogin(ctx))
        assertFalse(CommUrlApi.isVip(ctx))
        // A guest's expire is the time the server first saw the device, which is about now, so it
        // is above 0 and below until, which is an hour ahead.
        assertTrue(CommUrlApi.endtime(ctx) in 1 until until)
    }

    @Test fun nodeOfChosenLineFetchedAndSwitchedVipLineRefused() {
        CommUrlApi.doRegister(ctx, "carol01", "", "secret1")
        CommUrlApi.setLocalKV(ctx, CommUrlApi.LINE_KEY, "21")
        assertEquals("", CommUrlApi.getNode(ctx))
        CommUrlApi.setLocalKV(ctx, CommUrlApi.LINE_KEY, "12")
        CommUrlApi.switchNode(ctx, CommUrlApi.getNode(ctx))
        assertEquals("Free 2", JSONObject(CommUrlApi.getLocalKV(ctx, CommUrlApi.NODE_KEY)).getString("name"))
        assertEquals("12", CommUrlApi.getLocalKV(ctx, CommUrlApi.LINE_KEY))

        // No info refresh is needed, because the server checks the account's VIP state on each
        // node request.
        server.setVip("carol01", System.currentTimeMillis() / 1000 + 3600)
        CommUrlApi.setLocalKV(ctx, CommUrlApi.LINE_KEY, "21")
        CommUrlApi.switchNode(ctx, CommUrlApi.getNode(ctx))
        assertEquals("VIP 1", JSONObject(CommUrlApi.getLocalKV(ctx, CommUrlApi.NODE_KEY)).getString("name"))
    }

    @Test fun alertButtonsRunTheirOwnActions() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ran = ArrayList<String>()
        // Clicking the positive button, labelled yes, must run the second lambda, and the negative
        // one the first, which gives the order second, first, only.
        CommUrlApi.build_alert2(activity, "t", "m", "no", "yes", { ran.add("first") }, { ran.add("second") })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        CommUrlApi.build_alert2(activity, "t", "m", "no", "yes", { ran.add("first") }, { ran.add("second") })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        CommUrlApi.build_alert(activity, "t", "m", "ok", { ran.add("only") })
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("second", "first", "only"), ran)
    }
}
