/*
 * Launches LogcatActivity and checks its title and its Copy all menu item. It then selects the
 * item and expects the text view's content on the clipboard and the info_copy_text toast.
 */
package com.renlebex.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.renlebex.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogcatActivityTest {
    @Test fun opensWithMenuAndCopyAllCopiesTheText() {
        val activity = Robolectric.buildActivity(LogcatActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.logcat), activity.title)
        val copyAll = shadowOf(activity).optionsMenu.findItem(R.id.copy_all)
        assertEquals(activity.getString(R.string.copy_all), copyAll.title)
        // A fixed text replaces whatever log the activity loaded, so the clipboard check does not
        // depend on the device's log.
        activity.findViewById<TextView>(R.id.tv_logcat).text = "E/tag: line 1"
        activity.onOptionsItemSelected(copyAll)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("E/tag: line 1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.info_copy_text), ShadowToast.getTextOfLatestToast())
    }
}
