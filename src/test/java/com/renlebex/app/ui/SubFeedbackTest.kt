/*
 * Opens SubFeedbackActiviy against AccountServer, fills feedbackEdit and clicks sendBtn. A sent
 * message finishes the form with RESULT_OK and is recorded by the server. A blank message or an
 * unreachable server gives a toast, and the form stays open.
 */
package com.renlebex.app.ui

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.renlebex.app.R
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
import org.robolectric.shadows.ShadowToast
import stubserver.AccountServer

@RunWith(RobolectricTestRunner::class)
class SubFeedbackTest {
    private val server = AccountServer()

    @Before fun setUp() {
        CommUrlApi.serverUrl = "http://127.0.0.1:${server.start()}/"
    }

    @After fun tearDown() = server.stop()

    @Test fun feedbackSentAndResultSet() {
        // Registering first makes the server record the feedback under dave001 rather than under a
        // guest's empty name.
        CommUrlApi.doRegister(ApplicationProvider.getApplicationContext(), "dave001", "", "secret1")
        val form = Robolectric.buildActivity(SubFeedbackActiviy::class.java).setup().get()
        form.feedbackEdit.setText("The VIP page is slow")
        form.sendBtn.performClick()
        waitFor { if (form.isFinishing) true else null }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertEquals(listOf(Pair("dave001", "The VIP page is slow")), server.feedback)
    }

    @Test fun emptyFeedbackRefusedWithNotice() {
        val form = Robolectric.buildActivity(SubFeedbackActiviy::class.java).setup().get()
        form.feedbackEdit.setText("   ")
        form.sendBtn.performClick()
        // This is checked right after the click with no waiting, and the server got nothing, so
        // blank text is refused before any request.
        assertEquals(form.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
        assertTrue(server.feedback.isEmpty())
        // the server unreachable: a notice, the form stays
        server.stop()
        form.feedbackEdit.setText("hello")
        form.sendBtn.performClick()
        // The re-enabled button marks the end of the failed send.
        waitFor { if (form.sendBtn.isEnabled) true else null }
        assertEquals(form.getString(R.string.feedback_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
    }
}
