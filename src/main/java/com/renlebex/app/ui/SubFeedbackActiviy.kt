/*
 * Builds a feedback screen in code and sends its text to the server's feedback action away from
 * the main thread. onCreate creates the text field and the send button, whose click calls send().
 * send() checks the text, disables the button and starts FeedbackTask. The task's onPostExecute
 * enables the button again, then either ends the screen with RESULT_OK or shows a message in a
 * toast.
 */
package com.renlebex.app.ui

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.renlebex.app.R
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

// The feedback form VipActivity opens for a result: a text field and a send button.
class SubFeedbackActiviy : BaseActivity() {
    /**
     * Both views are lateinit: they are created in onCreate, and send() and FeedbackTask read them
     * afterwards.
     */
    lateinit var feedbackEdit: EditText
    lateinit var sendBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        feedbackEdit = EditText(this)
        feedbackEdit.setHint(R.string.feedback_hint)
        feedbackEdit.gravity = Gravity.TOP
        feedbackEdit.minLines = 5
        layout.addView(feedbackEdit, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        sendBtn = Button(this)
        sendBtn.setText(R.string.feedback_send)
        sendBtn.setOnClickListener { send() }
        layout.addView(sendBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
    }

    /**
     * The text is trimmed first, so whitespace-only input such as "   " counts as empty and only
     * shows the feedback_empty toast. The button stays disabled until onPostExecute runs, so
     * repeated taps cannot start a second request.
     */
    fun send() {
        val text = feedbackEdit.text.toString().trim()
        if (text == "") {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show()
            return
        }
        sendBtn.isEnabled = false
        FeedbackTask(text).execute(this)
    }

    /**
     * The task is a nested class, not an inner one, so it gets the activity through execute's
     * argument. _this is set in doInBackground and read in onPostExecute, which runs after it.
     */
    class FeedbackTask(val text: String) : AsyncTask<Context, Void, String>() {
        lateinit var _this: SubFeedbackActiviy

        override fun doInBackground(vararg params: Context): String {
            _this = params[0] as SubFeedbackActiviy
            // The text is URL-encoded as UTF-8 so that spaces, "&" and non-ASCII characters stay
            // inside the content parameter; "a b&c" is sent as "a+b%26c".
            return CommUrlApi.getAction(_this, "feedback?content=" + URLEncoder.encode(text, "UTF-8"))
        }

        override fun onPostExecute(result: String) {
            _this.sendBtn.isEnabled = true
            var msg = _this.getString(R.string.feedback_failed)
            // Only a JSON answer whose code is 0 counts as success, and a missing code reads as
            // -1. Otherwise the server's msg is shown, or feedback_failed when msg is missing or
            // the answer is not JSON.
            try {
                val json = JSONObject(result)
                if (json.optInt("code", -1) == 0) {
                    _this.setResult(Activity.RESULT_OK)
                    _this.finish()
                    return
                }
                msg = json.optString("msg", msg)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Toast.makeText(_this, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
