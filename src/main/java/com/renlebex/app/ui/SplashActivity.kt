/*
 * Shows a full-screen splash image, then runs a chain of background tasks before opening
 * MainActivity. When isRunningMain() is false, onCreate records a first-run date in shared
 * preferences, writes three local values through CommUrlApi, initializes the ELva chat SDK once
 * (guarded by the isInitElva flag), and starts InfoTask. InfoTask, StartUpTask and NodeTask each
 * make their CommUrlApi call in doInBackground. In onPostExecute, on the main thread, each one
 * stores a value when its result is non-empty and then starts the next step, ending in
 * initComplete. Each task receives this activity as its Context, and StartUpTask and NodeTask cast
 * it back to SplashActivity. When isRunningMain() is true, the activity goes straight to
 * MainActivity.
 */
package com.renlebex.app.ui

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import com.renlebex.app.MainActivity
import com.renlebex.app.isInitElva
import com.renlebex.app.setInitElva
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

class SplashActivity : BaseActivity() {

    /**
     * An empty result means no install date has been saved yet, and onCreate relies on that to
     * write the date only on the first run.
     */
    public fun getInstallTime(context: Context): String {
        return context.getSharedPreferences(decodeString(""), Context.MODE_PRIVATE).getString(decodeString(""), "") as String
    }

    public fun setInstallTime(context: Context, install_time: String) {
        val editor = context.getSharedPreferences(decodeString(""), Context.MODE_PRIVATE).edit()
        editor.putString(decodeString(""), install_time)
        // commit writes synchronously before returning, so a later getInstallTime in the same
        // process sees the value; its boolean result is ignored.
        editor.commit()
    }

    /**
     * Builds the current date as a string. On API 24 and above it uses a SimpleDateFormat pattern;
     * below that it assembles year, month and day from Calendar with decoded separators.
     */
    public fun getToday(): String {
        var month: String? = null
        var date: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val sDateFormat = SimpleDateFormat(decodeString(""))
            return sDateFormat.format(Date())
        } else {
            val cd = Calendar.getInstance()
            // Calendar.MONTH is zero-based, so 1 is added, for example March gives 2 + 1 = 3.
            month = (cd.get(Calendar.MONTH) + 1).toString()
            date = cd.get(Calendar.DATE).toString()
            // Values below 10 get a decoded prefix, so single-digit months and days are padded,
            // for example 3 becomes prefix + "3".
            if (month.toInt() < 10) {
                month = decodeString("") + month
            }
            if (date.toInt() < 10) {
                date = decodeString("") + date
            }
            return cd.get(Calendar.YEAR).toString() + decodeString("") +
                    month + decodeString("") + date
        }
    }

    /**
     * Reads any key from the same preferences file, returning an empty string when the key is
     * absent.
     */
    public fun getLocalKV(context: Context, key: String): String {
        return context.getSharedPreferences(decodeString(""), Context.MODE_PRIVATE).getString(key, "") as String
    }

    public fun setLocalKV(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences(decodeString(""), Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.commit()
    }

    companion object {

        /**
         * Transforms each character by its position modulo 4. Positions 0, 1 and 2 are XORed with
         * one of three fixed constants, and position 3 is bitwise inverted. For example, index 5
         * uses the second constant because 5 % 4 = 1. toChar keeps only the low 16 bits, so the
         * high bits of each constant do not affect the result.
         */
        private fun decodeString(s: String): String {
            val stringBuilder = StringBuilder()
            val charArray = s.toCharArray()
            for (i in charArray.indices) {
                when (i % 4) {
                    0 -> stringBuilder.append((charArray[i].code xor 0x451C7).toChar())
                    1 -> stringBuilder.append((charArray[i].code xor 0x587F5D45).toChar())
                    2 -> stringBuilder.append((charArray[i].code xor 0xB8C98046.toInt()).toChar())
                    else -> stringBuilder.append((charArray[i].code.inv()).toChar())
                }
            }
            return stringBuilder.toString()
        }

        /**
         * Splits the value into four bytes and XORs each with the constant. Masking with 0xFF when
         * reassembling keeps only the constant's low byte, so the effect is the same as XORing
         * every byte with that one byte.
         */
        private fun decodeInt(i: Int): Int {
            val a = IntArray(4)
            a[3] = (i shr 24) and 0xFF
            a[2] = (i shr 16) and 0xFF
            a[1] = (i shr 8) and 0xFF
            a[0] = i and 0xFF
            for (j in a.indices) {
                a[j] = a[j] xor 0xACF69125.toInt()
            }
            return (a[0] and 0xFF) or ((a[1] and 0xFF) shl 8) or ((a[2] and 0xFF) shl 16) or ((a[3] and 0xFF) shl 24)
        }
    }

    // Back navigation is ignored while the splash screen is shown
    override fun onBackPressed() {}

    /**
     * Returns true only for the back key, so that key counts as handled and does not close the
     * splash screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isRunningMain()) {
            // Screen size is converted from pixels to dp here. applyDimension with DIP multiplies
            // it back, so for example 1920 px at density 3 gives 640 dp and then 1920 px, which
            // sizes the image to the full screen.
            val height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
            val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
            val view = ImageView(this)
            view.setImageResource(decodeInt(1512907895))
            val contentViewLP = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            contentViewLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, this.resources.displayMetrics).toInt()
            contentViewLP.gravity = Gravity.LEFT
            contentViewLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, this.resources.displayMetrics).toInt()
            contentViewLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.resources.displayMetrics).toInt()
            this.addContentView(view, contentViewLP)
            val context = this
            // Only the first launch with an empty stored date records today's date, so later
            // launches keep the original install day.
            if (getInstallTime(context) == "") {
                setInstallTime(context, getToday())
            }

            CommUrlApi.setLocalKV(context, decodeString(""), decodeString(""))
            CommUrlApi.setLocalKV(context, decodeString(""), decodeString(""))
            CommUrlApi.setLocalKV(context, decodeString(""), decodeString(""))

            Log.e(decodeString(""), decodeString(""))
            // The isInitElva flag keeps the chat SDK from being initialized again on later
            // launches in the same state.
            if (!isInitElva()) {
                ELvaChatServiceSdk.init(
                    this,
                    decodeString(""),
                    decodeString(""),
                    decodeString("")
                )
                setInitElva(true)
            }
            // Starts the task chain: InfoTask, then StartUpTask, then NodeTask, then initComplete.
            // Passing the activity is required because later tasks cast the Context to
            // SplashActivity.
            InfoTask().execute(this)
        } else {

            Log.e(decodeString(""), decodeString(""))

            startActivity(
                Intent(
                    this@SplashActivity,
                    MainActivity::class.java
                )
            )
            finish()
        }
    }

    /**
     * Called from NodeTask.onPostExecute on the main thread as the last step of the chain,
     * replacing the splash screen with MainActivity.
     */
    public fun initComplete() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    class StartUpTask : AsyncTask<Context, Void, String>() {
        /**
         * Both fields are set in doInBackground and read in onPostExecute, which AsyncTask always
         * runs afterwards.
         */
        lateinit var context: Context
        lateinit var _this: SplashActivity
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            // Throws ClassCastException if the task is executed with a Context that is not a
            // SplashActivity.
            _this = context as SplashActivity
            return getUpdate(context)
        }

        override fun onPreExecute() {}

        override fun onPostExecute(result: String) {
            // An empty result counts as no update, so nothing is stored. NodeTask still runs in
            // either case.
            if (result != "") {
                CommUrlApi.setLocalKV(context, decodeStartUpString(""), decodeStartUpString(""))
            }
            NodeTask().execute(_this)
        }

        fun getUpdate(context: Context): String {
            return CommUrlApi.getUpdate(context)
        }

        companion object {
            private fun decodeStartUpString(s: String): String {
                val stringBuilder = StringBuilder()
                val charArray = s.toCharArray()
                for (i in charArray.indices) {
                    when (i % 4) {
                        0 -> stringBuilder.append((charArray[i].code xor 0x3EC96).toChar())
                        1 -> stringBuilder.append((charArray[i].code xor 0x5856EBFA).toChar())
                        2 -> stringBuilder.append((charArray[i].code xor 0x4351836D).toChar())
                        else -> stringBuilder.append((charArray[i].code.inv()).toChar())
                    }
                }
                return stringBuilder.toString()
            }
            private fun decodeStartUpValue(i: Int): Int {
                val a = IntArray(4)
                a[3] = (i shr 24) and 0xFF
                a[2] = (i shr 16) and 0xFF
                a[1] = (i shr 8) and 0xFF
                a[0] = i and 0xFF
                for (j in a.indices) {
                    a[j] = a[j] xor 0x74D0F256
                }
                return (a[0] and 0xFF) or ((a[1] and 0xFF) shl 8) or ((a[2] and 0xFF) shl 16) or ((a[3] and 0xFF) shl 24)
            }
        }
    }

    class NodeTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: SplashActivity
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as SplashActivity
            return CommUrlApi.getNode(context)
        }

        override fun onPreExecute() {}

        override fun onPostExecute(result: String) {
            if (result != "") {
                // A non-empty result is handed to switchNode and a marker value is stored. An
                // empty result skips both, but initComplete is still called so the splash screen
                // always leaves.
                CommUrlApi.switchNode(context, result)
                CommUrlApi.setLocalKV(context, decodeNodeString(""), decodeNodeString(""))
            }
            _this.initComplete()
        }

        companion object {
            private fun decodeNodeValue(i: Int): Int {
                val a = IntArray(4)
                a[3] = (i shr 24) and 0xFF
                a[2] = (i shr 16) and 0xFF
                a[1] = (i shr 8) and 0xFF
                a[0] = i and 0xFF
                for (j in a.indices) {
                    a[j] = a[j] xor 0x20658D47
                }
                return (a[0] and 0xFF) or ((a[1] and 0xFF) shl 8) or ((a[2] and 0xFF) shl 16) or ((a[3] and 0xFF) shl 24)
            }

            private fun decodeNodeString(s: String): String {
                val stringBuilder = StringBuilder()
                val charArray = s.toCharArray()
                for (i in charArray.indices) {
                    when (i % 4) {
                        0 -> stringBuilder.append((charArray[i].code xor 0x34BC3).toChar())
                        1 -> stringBuilder.append((charArray[i].code xor 0x581E14FC).toChar())
                        2 -> stringBuilder.append((charArray[i].code xor 0x1DCC401F).toChar())
                        else -> stringBuilder.append((charArray[i].code.inv()).toChar())
                    }
                }
                return stringBuilder.toString()
            }
        }
    }

    class InfoTask : AsyncTask<Context, Void, String>() {
        /**
         * context is assigned in doInBackground and reused in onPostExecute to start StartUpTask
         * with the same activity.
         */
        lateinit var context: Context;
        lateinit var jsonObj: JSONObject
        override fun doInBackground(vararg params: Context): String {
            context = params[0];
            var userInfo: String = "";
            // The stored value picks the path: when it is non-empty, user info is fetched and
            // applied with updateUserInfo; when it is empty, getInfo and updateInfo are used
            // instead. Either way, an empty response skips the update call.
            val localKV = CommUrlApi.getLocalKV(context, decodeInfoString(""))
            if (localKV != "") {
                userInfo = CommUrlApi.getUserInfo(context)
                if (userInfo != "") {
                    CommUrlApi.updateUserInfo(context, userInfo)
                }
            } else {
                userInfo = CommUrlApi.getInfo(context)
                if (userInfo != "") {
                    CommUrlApi.updateInfo(context, userInfo)
                }
            }
            return userInfo
        }

        override fun onPreExecute() {}

        override fun onPostExecute(result: String) {
            // Stores a marker only after a non-empty fetch, which changes the branch
            // doInBackground takes on later runs if the marker uses the key read there.
            if (result != "") {
                CommUrlApi.setLocalKV(context, decodeInfoString(""), decodeInfoString(""))
            }
            // StartUpTask is started even when the fetch returned nothing, so the chain never
            // stops at this step.
            StartUpTask().execute(context)
        }
        companion object {
            private fun decodeInfoString(s: String): String {
                val stringBuilder = StringBuilder()
                val charArray = s.toCharArray()
                for (i in charArray.indices) {
                    when (i % 4) {
                        0 -> stringBuilder.append((charArray[i].code xor 0x3D08D).toChar())
                        1 -> stringBuilder.append((charArray[i].code xor 0x5849DB80).toChar())
                        2 -> stringBuilder.append((charArray[i].code xor 0x11823681).toChar())
                        else -> stringBuilder.append((charArray[i].code.inv()).toChar())
                    }
                }
                return stringBuilder.toString()
            }

            private fun decodeInfoValue(i: Int): Int {
                val a = IntArray(4)
                a[3] = (i shr 24) and 0xFF
                a[2] = (i shr 16) and 0xFF
                a[1] = (i shr 8) and 0xFF
                a[0] = i and 0xFF
                for (j in a.indices) {
                    a[j] = a[j] xor 0x55B4A8C3
                }
                return (a[0] and 0xFF) or ((a[1] and 0xFF) shl 8) or ((a[2] and 0xFF) shl 16) or ((a[3] and 0xFF) shl 24)
            }
        }
    }



}
