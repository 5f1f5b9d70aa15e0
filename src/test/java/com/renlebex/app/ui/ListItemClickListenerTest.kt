/*
 * Clicks rows of a ListView that uses LineAdapter and ListItemClickListener on an uncreated
 * LineActivity, against AccountServer. The adapter holds one group with two lines and a second,
 * empty group. A group click inserts or removes the group's lines and toggles its state. A usable
 * line is stored under LINE_KEY and switched to in the background, and the loading view shows
 * until the activity finishes. A barred line only shows its enable_desc in a dialog.
 */
package com.renlebex.app.ui

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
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

// LineActivity stops at its hidden layout id in onCreate, so the test joins its list, adapter and listener
// as list_layout/updateUI do, and gives it the loading view that loading_layout would have made.
@RunWith(RobolectricTestRunner::class)
class ListItemClickListenerTest {
    private val server = AccountServer()
    private val activity = Robolectric.buildActivity(LineActivity::class.java).get()
    private val loading = FrameLayout(activity)
    private val list = ListView(activity)
    private lateinit var group: LineItem

    private fun line(id: Int, name: String, enable: Int, desc: String = "") = LineItem().apply {
        this.id = id; this.name = name; this.enable = enable; enable_desc = desc; cid = 1; region = 1; cname = "Free"; childs = ArrayList()
    }

    @Before
    fun setUp() {
        CommUrlApi.serverUrl = "http://127.0.0.1:${server.start()}/"
        // Reflection puts the loading view into the private field, so renaming loading_node_bg
        // makes getDeclaredField throw here.
        LineActivity::class.java.getDeclaredField("loading_node_bg").apply { isAccessible = true }.set(activity, loading)
        loading.visibility = View.GONE
        // Line ids 11 and 21 match the server's lines, so the chosen line's node can be fetched;
        // enable is fixed here and not taken from the server.
        group = LineItem().apply { cid = 1; cname = "Free"; childs = arrayListOf(line(11, "Free 1", 1), line(21, "VIP 1", 0, "For VIP accounts")) }
        activity.lineAdapter = LineAdapter(activity)
        activity.lineAdapter.list = arrayListOf(group, LineItem().apply { cid = 2; cname = "More"; childs = ArrayList() })
        list.adapter = activity.lineAdapter
        list.onItemClickListener = ListItemClickListener(activity)
    }

    @After
    fun tearDown() = server.stop()

    private fun rows() = activity.lineAdapter.list.map { if (LineAdapter.isGroup(it)) it.cname else it.name }

    @Test
    fun aGroupRowOpensAndClosesItsLines() {
        // Position 0 is the Free group: the first click inserts its two lines after it and sets
        // state to 1, and the second click removes them and sets state back to 0.
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("Free", "Free 1", "VIP 1", "More"), rows())
        assertEquals(1, group.state)
        list.performItemClick(null, 0, 0)
        assertEquals(listOf("Free", "More"), rows())
        assertEquals(0, group.state)
    }

    @Test
    fun aUsableLineIsChosenAndSwitchedTo() {
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 1, 1)
        assertEquals("11", CommUrlApi.getLocalKV(activity, CommUrlApi.LINE_KEY))
        assertEquals(View.VISIBLE, loading.visibility)
        val end = System.currentTimeMillis() + 10000
        // Sleeps and idles the main looper in turn, for up to 10 seconds, so results posted from
        // the background switch are run.
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(activity.isFinishing)
        assertEquals(View.GONE, loading.visibility)
        assertTrue(CommUrlApi.getLocalKV(activity, CommUrlApi.NODE_KEY).contains("\"port\":9011"))
    }

    @Test
    fun aLineWithEnableZeroShowsItsMessageAndIsNotChosen() {
        list.performItemClick(null, 0, 0)
        list.performItemClick(null, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("For VIP accounts", shadowOf(alert).message.toString())
        // Nothing was stored, and getLocalKV gives an empty string for the unset key.
        assertEquals("", CommUrlApi.getLocalKV(activity, CommUrlApi.LINE_KEY))
        assertEquals(View.GONE, loading.visibility)
        assertFalse(activity.isFinishing)
    }
}
