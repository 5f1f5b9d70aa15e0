/*
 * Builds a login and registration screen entirely in code by stacking three layers onto the
 * activity content with addContentView: a header strip with a back image, a form with account and
 * password fields, register and login buttons and a service link, and a dimmed loading overlay
 * added last so it sits on top. Every size is a fraction of the screen measured in dp and turned
 * back into pixels. A button tap validates both fields, shows the overlay and starts an AsyncTask
 * that gets this activity as its Context. The task sends the request through CommUrlApi on a
 * background thread, then on the main thread hides the overlay, parses the JSON reply, stores
 * chosen fields with CommUrlApi.setLocalKV and shows an alert. The layout methods must run in
 * onCreate's order before any showLoading call, because they assign the lateinit views that
 * everything else reads.
 */
package com.renlebex.app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the form views as lateinit fields so that the validators and the nested task classes can
 * read the typed text once account_layout has created them.
 */
class LoginActivity : BaseActivity() {

    var selectIndex = 0

    var _this: LoginActivity = this

    fun getLocalKV(context: Context, key: String): String {
        val prefs =
            context.getSharedPreferences(decodeText(""), Context.MODE_PRIVATE)
        return prefs.getString(key, "") ?: ""
    }

    fun setLocalKV(context: Context, key: String, value: String) {
        val editor =
            context.getSharedPreferences(decodeText(""), Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Header strip container, assigned in head_layout. Nothing is added to it; the back image is
     * added beside it as a separate content view.
     */
    private lateinit var head_bg: FrameLayout

    /**
     * Adds the header: the page background, a full-width strip placed 17% of the screen height
     * from the top, and a square back image at the left edge. For example, a 1080x1920 px screen
     * at density 3 is 360x640 dp, so the strip's top margin is 0.17 × 640 = 108.8 dp, which
     * applyDimension turns into 326.4 px and toInt truncates to 326 px.
     */
    fun head_layout() {
        // Pixels divided by density give the screen size in dp. Each fraction below is taken of
        // these dp values and converted back to pixels with applyDimension, so the layout scales
        // with the device rather than using fixed sizes.
        var screenWidthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // The background resource id is computed at run time by decodeInt from the integer
        // literal, not taken from a generated R constant.
        window.decorView.setBackgroundResource(decodeInt(978142514))
        head_bg = FrameLayout(this)
        // The WRAP_CONTENT values given to the constructor are replaced by the explicit width and
        // height assigned below.
        var head_bg_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        head_bg_lay.gravity = Gravity.LEFT
        head_bg_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.17).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidthDp,
            resources.displayMetrics
        ).toInt()
        head_bg_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        // addContentView lays the view over the content that onCreate already set with
        // setContentView, so this call needs that step to have run first.
        this.addContentView(head_bg, head_bg_lay)

        // Tapping this image finishes the activity. Because onBackPressed is overridden empty,
        // this image and a successful request are the ways out of the screen shown here.
        var head_back_img = ImageView(this)
        head_back_img.setImageResource(decodeInt(978142512))
        head_back_img.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        var head_back_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        head_back_lay.gravity = Gravity.LEFT
        head_back_lay.leftMargin =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenWidthDp * 0.02).toFloat(),
                resources.displayMetrics
            ).toInt()
        // Both width and height come from 7% of the screen height, so the image stays square
        // whatever the aspect ratio; for example, 0.07 × 640 = 44.8 dp on each side. It has no top
        // margin, so it is placed at the top of the content rather than inside the strip.
        head_back_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_back_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        this.addContentView(head_back_img, head_back_lay)
    }


    /**
     * Form container. account_layout positions every row and button by top margins measured from
     * its top edge, which is itself 8% of the screen height down.
     */
    private lateinit var account_bg: FrameLayout

    /**
     * Read by isValidAccount and, from the nested tasks, by doRequest. account_layout must assign
     * it before either of these runs, or the lateinit read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var accountEdit: EditText

    /**
     * Read by isValidPasswd and by both doRequest methods. Like accountEdit, it must be assigned
     * by account_layout before any of these run.
     */
    private lateinit var passwdEdit: EditText


    /**
     * Rejects an empty password or any length outside 6..30 characters, showing an alert and
     * returning false. For example, 5 characters fail, 6 and 30 pass, and 31 fail. The empty case
     * is tested first so that it gets its own alert call, although the length test would also
     * reject it.
     */
    fun isValidPasswd(): Boolean {
        if (passwdEdit.text.length == 0) {

            CommUrlApi.build_alert(
                this,
                decodeText(""),
                String.format(decodeText("")),
                decodeText(""),
                {})

            return false
        }
        // Length is counted in chars of the Editable, so a character outside the Basic
        // Multilingual Plane counts as 2 toward the 6..30 range.
        if (passwdEdit.getText().length > 30 || passwdEdit.getText().length < 6) {
            CommUrlApi.build_alert(
                this,
                decodeText(""),
                String.format(decodeText("")),
                decodeText(""),
                {})

            return false
        }
        return true
    }


    /**
     * Applies the same rules as isValidPasswd to the account field: non-empty, then 6..30 chars,
     * with an alert and a false result on the first rule that fails.
     */
    fun isValidAccount(): Boolean {
        if (accountEdit.text.length == 0) {
            CommUrlApi.build_alert(
                this,
                decodeText(""),
                String.format(decodeText("")),
                decodeText(""),
                {})
            return false
        }
        if (accountEdit.getText().length > 30 || accountEdit.getText().length < 6) {
            CommUrlApi.build_alert(
                this,
                decodeText(""),
                String.format(decodeText("")),
                decodeText(""),
                {})
            return false
        }
        return true
    }

    /**
     * Stops at the first check that fails, so a bad account shows one alert and the password is
     * not checked at all. Only after both checks pass is the overlay shown and RegisterTask
     * started, with this activity as its Context parameter; the task later casts it back to
     * LoginActivity.
     */
    fun doRegister() {
        if (!isValidAccount()) {
            return
        }
        if (!isValidPasswd()) {
            return
        }
        showLoading(decodeText(""))
        // A new task is created on every tap, because an AsyncTask instance can be executed only
        // once and a second execute on it throws IllegalStateException.
        RegisterTask().execute(this)
    }

    /**
     * Runs the register request off the main thread. doInBackground takes the activity from params
     * and keeps it in _this, and onPostExecute later uses it on the main thread to hide the
     * overlay, store values and show alerts. execute must therefore receive a LoginActivity, or
     * the cast throws ClassCastException.
     */
    class RegisterTask : AsyncTask<Context, Void, String>() {

        /**
         * These fields are assigned in doInBackground and onPostExecute. Being lateinit, reading
         * any of them before that throws UninitializedPropertyAccessException.
         */
        lateinit var _this: LoginActivity
        lateinit var context: Context
        lateinit var jsonObj : JSONObject

        override fun onPreExecute() {
        }

        /**
         * Sends the current account and password text to CommUrlApi.doRegister and returns its
         * reply string unchanged, whether it is empty or not; onPostExecute decides what an empty
         * reply means.
         */
        fun doRequest(context: Context): String {
            val result =
                CommUrlApi.doRegister(context, _this.accountEdit.getText().toString(), "", _this.passwdEdit.getText().toString())
            if (result.length > 0) {
                return result
            }
            return result
        }

        /**
         * params[0] is the Context given to execute; any further arguments are ignored. The value
         * returned here is what AsyncTask passes to onPostExecute.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LoginActivity
            return doRequest(context)
        }

        /**
         * Runs on the main thread with doInBackground's result, and hides the overlay first so it
         * disappears on every path. Success needs a non-empty reply that parses as JSON, contains
         * the code field, and has a code that parses to 0. A non-zero code with a message field
         * shows that message. Every other case falls through to the generic alert at the end.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    // The JSONObject constructor throws JSONException for text that is not a JSON
                    // object; the catch below handles that case.
                    jsonObj = JSONObject(result)
                    if (jsonObj.has(decodeTextResult(""))) {
                        // The value is turned into text before parsing, so a code sent as a JSON
                        // integer and a code sent as a string of digits are both accepted; for
                        // example, 0 and "0" both give 0.
                        val retCode = jsonObj[decodeTextResult("")].toString()
                        val retCode_int = Integer.parseInt(retCode)
                        if (retCode_int == 0) {
                            // Each field is copied only if it is present, so a reply that lacks
                            // some of them still counts as a success and leaves the stored values
                            // for the missing keys as they were.
                            if (jsonObj.has(decodeTextResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextResult(""), jsonObj[decodeTextResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextResult(""), jsonObj[decodeTextResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextResult(""), jsonObj[decodeTextResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextResult(""), jsonObj[decodeTextResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextResult(""), jsonObj[decodeTextResult("")].toString())
                            }
                            // Unlike the fields above, this value is handed to
                            // CommUrlApi.updateInfo as text rather than being stored under a key
                            // here.
                            if (jsonObj.has(decodeTextResult(""))) {
                                CommUrlApi.updateInfo(_this,jsonObj[decodeTextResult("")].toString())
                            }
                            // The success alert shows the reply's message field, read with get,
                            // which throws JSONException if that field is absent; the catch below
                            // then leads to the generic alert.
                            CommUrlApi.build_alert(
                                _this,
                                decodeTextResult(""),
                                jsonObj.get(decodeTextResult("")).toString(),
                                decodeTextResult(""),
                                {})
                            // Returning here skips the generic alert at the end of the method, so
                            // a success shows only its own message.
                            _this.finish()
                            return
                        } else {
                            if (jsonObj.has(decodeTextResult(""))) {
                                CommUrlApi.build_alert(
                                    _this,
                                    decodeTextResult(""),
                                    jsonObj.get(decodeTextResult("")).toString(),
                                    decodeTextResult(""),
                                    {})
                                // Returning here keeps the generic alert below from being shown as
                                // well as the server's message.
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // A reply that is not valid JSON, or that lacks a field read with get, is
                    // logged and then handled like an empty reply by the alert below.
                    e.printStackTrace()
                }
            }
            // Reached for an empty reply, a JSON error, a reply with no code field, or a non-zero
            // code that has no message field.
            CommUrlApi.build_alert(
                _this,
                decodeTextResult(""),
                decodeTextResult(""),
                decodeTextResult(""),
                {})

        }
    }

    /**
     * Runs the same checks in the same order as doRegister. In addition, the account text is saved
     * locally before the request, so it is kept even if the login then fails; account_layout reads
     * the same key expression back to prefill the field on the next visit.
     */
    fun doLogin() {
        if (!isValidAccount()) {
            return
        }
        if (!isValidPasswd()) {
            return
        }
        CommUrlApi.setLocalKV(this,decodeText(""), accountEdit.getText().toString())
        showLoading(decodeText(""))
        // As in doRegister, a new task is created for each tap, because an AsyncTask instance runs
        // only once.
        LoginTask().execute(this)

    }


    /**
     * Follows the same life cycle as RegisterTask, but sends the request through
     * CommUrlApi.doLogin and reads the reply keys through decodeTextLoginResult instead of
     * decodeTextResult.
     */
    class LoginTask : AsyncTask<Context, Void, String>() {
        /**
         * These fields are set in doInBackground and onPostExecute, and are lateinit, so reading
         * them earlier throws.
         */
        lateinit var _this: LoginActivity
        lateinit var context: Context
        lateinit var jsonObj : JSONObject


        override fun onPreExecute() {
        }

        /**
         * Returns CommUrlApi.doLogin's reply as is, with the account and password text read from
         * the activity's fields.
         */
        fun doRequest(context: Context): String {
            val result =
                CommUrlApi.doLogin(context, _this.accountEdit.getText().toString(), "", _this.passwdEdit.getText().toString())
            if (result.length > 0) {
                return result
            }
            return result
        }

        /**
         * Keeps the first execute argument as both the Context for the request and, after the
         * cast, the activity used in onPostExecute.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as LoginActivity
            return doRequest(context)
        }

        /**
         * Uses the same branches as RegisterTask.onPostExecute. Code 0 stores the fields that are
         * present, updates info, alerts and finishes. A non-zero code with a message field shows
         * it. Anything else reaches the generic alert at the end.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has(decodeTextLoginResult(""))) {
                        val retCode = jsonObj[decodeTextLoginResult("")].toString()
                        // Parsing the text form accepts both a numeric and a string code, so only
                        // a value that reads as 0 takes the success branch.
                        val retCode_int = Integer.parseInt(retCode)
                        if (retCode_int == 0) {
                            // Each stored field is optional; a missing one is skipped and its
                            // previously stored value is left as it was.
                            if (jsonObj.has(decodeTextLoginResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextLoginResult(""), jsonObj[decodeTextLoginResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextLoginResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextLoginResult(""), jsonObj[decodeTextLoginResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextLoginResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextLoginResult(""), jsonObj[decodeTextLoginResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextLoginResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextLoginResult(""), jsonObj[decodeTextLoginResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextLoginResult(""))) {
                                CommUrlApi.setLocalKV(_this,decodeTextLoginResult(""), jsonObj[decodeTextLoginResult("")].toString())
                            }
                            if (jsonObj.has(decodeTextLoginResult(""))) {
                                CommUrlApi.updateInfo(_this,jsonObj[decodeTextLoginResult("")].toString())
                            }
                            CommUrlApi.build_alert(
                                _this,
                                decodeTextLoginResult(""),
                                jsonObj.get(decodeTextLoginResult("")).toString(),
                                decodeTextLoginResult(""),
                                {})
                            // Finishing after the alert closes the screen, and the return skips
                            // the generic alert below.
                            _this.finish()
                            return
                        } else {
                            if (jsonObj.has(decodeTextLoginResult(""))) {
                                CommUrlApi.build_alert(
                                    _this,
                                    decodeTextLoginResult(""),
                                    jsonObj.get(decodeTextLoginResult("")).toString(),
                                    decodeTextLoginResult(""),
                                    {})
                                // Returning here means the server's message is the only alert
                                // shown for this failure.
                                return
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // A JSONException from parsing or from a get on a missing field is logged and
                    // falls through to the generic alert.
                    e.printStackTrace()
                }
            }
            // Shown for an empty reply, a parse error, a missing code field, or a non-zero code
            // without a message field.
            CommUrlApi.build_alert(
                _this,
                decodeTextLoginResult(""),
                decodeTextLoginResult(""),
                decodeTextLoginResult(""),
                {})

        }
    }

    /**
     * Builds the form inside account_bg, which is 80% of the screen height tall. Rows are placed
     * by top margins measured from account_bg: the account row at 0, the password row at 10%,
     * register at 20%, login at 28% and the service link at 35% of the screen height. Each row is
     * 70% of the screen width and starts 15% from the left, so it is centered; for example, on a
     * 360 dp screen a row starts at 54 dp and is 252 dp wide, leaving 54 dp on the right.
     */
    fun account_layout() {
        var screenWidthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        account_bg = FrameLayout(this)
        var account_bg_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        account_bg_lay.gravity = Gravity.LEFT
        account_bg_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_bg_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidthDp,
            resources.displayMetrics
        ).toInt()
        account_bg_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt()
        // this@LoginActivity refers to the same activity as this here; the form is added over the
        // header layer that head_layout added before it.
        this@LoginActivity.addContentView(account_bg, account_bg_lay)

        // The account row is a FrameLayout holding the text field and its underline, both
        // positioned relative to the row's top-left corner.
        var account_input_bg = FrameLayout(this)
        var account_input_bg_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        account_input_bg_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        account_input_bg_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_input_bg_lay.gravity = Gravity.LEFT
        account_input_bg_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.7).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_input_bg_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_bg.addView(account_input_bg, account_input_bg_lay)

        var username_img = ImageView(this)
        username_img.setImageResource(decodeInt(978142222))
        var username_img_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        username_img_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        username_img_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        username_img_lay.gravity = Gravity.LEFT
        username_img_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()
        username_img_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()


        // The account field is created here, which is what makes isValidAccount and the tasks
        // usable afterwards.
        accountEdit = EditText(this)
        accountEdit.hint = decodeText("")
        accountEdit.setHintTextColor(Color.parseColor(decodeText("")))
        accountEdit.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        accountEdit.setBackgroundColor(Color.parseColor(decodeText("")))
        // setTextSize with a single float uses sp units, here 2.5% of the screen height in dp; for
        // example, 0.025 × 640 = 16 sp.
        accountEdit.setTextSize((screenHeightDp * 0.025).toFloat())
        accountEdit.setGravity(Gravity.CENTER_VERTICAL)
        // Keeps the field on a single line, so the text stays inside the row, which is only 7% of
        // the screen height tall.
        accountEdit.setSingleLine()
        accountEdit.setPadding(0, 0, 0, 0)
        // Prefills the account with the value that doLogin saved before its last request. An empty
        // stored value leaves the field empty so the hint shows.
        var username = CommUrlApi.getLocalKV(this,decodeText(""))
        Log.e(decodeText(""), username)
        if (username != "") {
            accountEdit.setText(username)
        }
        // The field is 50% of the screen width, offset 5% inside the row, which is 70% wide, so
        // 15% of the screen width remains to its right.
        var accountEdit_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        accountEdit_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        accountEdit_lay.gravity = Gravity.LEFT
        accountEdit_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.5).toFloat(),
            resources.displayMetrics
        ).toInt()
        accountEdit_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_input_bg.addView(accountEdit, accountEdit_lay)

        // A TextView with only a background colour serves as a 1 dp underline. A top margin of the
        // row height minus 1 dp puts it on the row's bottom edge; for example, 0.07 × 640 − 1 =
        // 43.8 dp inside a row 44.8 dp tall.
        var account_line = TextView(this)
        account_line.setBackgroundColor(Color.parseColor(decodeText("")))
        var account_line_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        account_line_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07 - 1).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_line_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        account_line_lay.gravity = Gravity.LEFT
        account_line_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.7).toFloat(),
            resources.displayMetrics
        ).toInt()
        account_line_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            resources.displayMetrics
        ).toInt()
        account_input_bg.addView(account_line, account_line_lay)


        // The password row starts at 10% of the screen height, which leaves a gap of 3% of the
        // screen height below the 7%-tall account row.
        var passwd_input_bg = FrameLayout(this)
        var passwd_input_bg_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        passwd_input_bg_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.10).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_input_bg_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_input_bg_lay.gravity = Gravity.LEFT
        passwd_input_bg_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.7).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_input_bg_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Added to the same account_bg container as the account row, so its top margin is measured
        // from the same origin.
        this@LoginActivity.account_bg.addView(passwd_input_bg, passwd_input_bg_lay)

        // This underline uses the same geometry as the account row's: full row width, 1 dp tall,
        // on the row's bottom edge.
        var password_line = TextView(this)
        password_line.setBackgroundColor(Color.parseColor(decodeText("")))
        var password_line_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        password_line_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07 - 1).toFloat(),
            resources.displayMetrics
        ).toInt()
        password_line_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        password_line_lay.gravity = Gravity.LEFT
        password_line_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.7).toFloat(),
            resources.displayMetrics
        ).toInt()
        password_line_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            resources.displayMetrics
        ).toInt()
        passwd_input_bg.addView(password_line, password_line_lay)


        var password_img = ImageView(this)
        password_img.setImageResource(decodeInt(978142219))
        var password_img_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        password_img_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        password_img_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        password_img_lay.gravity = Gravity.LEFT
        password_img_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()
        password_img_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()


        // The password field is created here and is read by isValidPasswd and by both tasks.
        passwdEdit = EditText(this)
        passwdEdit.hint = decodeText("")
        passwdEdit.setHintTextColor(Color.parseColor(decodeText("")))
        passwdEdit.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        passwdEdit.setBackgroundColor(Color.parseColor(decodeText("")))
        passwdEdit.setTextSize((screenHeightDp * 0.025).toFloat())
        passwdEdit.setGravity(Gravity.CENTER_VERTICAL)
        passwdEdit.setSingleLine()
        // Combining TYPE_CLASS_TEXT with the password variation masks the typed characters on
        // screen.
        passwdEdit.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        passwdEdit.setPadding(0, 0, 0, 0)
        var passwdEdit_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        passwdEdit_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwdEdit_lay.gravity = Gravity.LEFT
        passwdEdit_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.5).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwdEdit_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        passwd_input_bg.addView(passwdEdit, passwdEdit_lay)

        // A TextView with a click listener serves as the filled register button. Its corner radius
        // is half the button height, which gives fully rounded ends; for example, the height is
        // 0.06 × 640 = 38.4 dp and the radius is 0.03 × 640 = 19.2 dp.
        var register_btn = TextView(this)
        register_btn.setText(decodeText(""))
        register_btn.setGravity(Gravity.CENTER)
        register_btn.setTextSize((screenHeightDp * 0.022).toFloat())
        register_btn.setTextColor(Color.parseColor(decodeText("")))
        var register_btn_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Register is placed at 20% and login at 28% of the screen height. Each button is 6% of
        // the screen height tall, which leaves a gap of 2% of the screen height between them.
        register_btn_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        register_btn_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        register_btn_lay.gravity = Gravity.LEFT
        register_btn_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.7).toFloat(),
            resources.displayMetrics
        ).toInt()
        register_btn_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.06).toFloat(),
            resources.displayMetrics
        ).toInt()
        val register_drawable = GradientDrawable()
        // The radius is truncated to whole pixels by toInt before it is converted back to the
        // Float that cornerRadius expects.
        register_drawable.cornerRadius =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenHeightDp * 0.03).toFloat(),
                resources.displayMetrics
            )
                .toInt().toFloat()
        register_drawable.setColor(Color.parseColor(decodeText("")))
        register_btn.background = register_drawable
        // A tap runs validation first; no request starts unless both fields pass.
        register_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doRegister()
            }
        })
        account_bg.addView(register_btn, register_btn_lay)

        // The login button uses the same size and rounded shape as the register button, placed 8%
        // of the screen height lower.
        var login_btn = TextView(this)
        login_btn.setText(decodeText(""))
        login_btn.setGravity(Gravity.CENTER)
        login_btn.setTextSize((screenHeightDp * 0.022).toFloat())
        login_btn.setTextColor(Color.parseColor(decodeText("")))
        var login_btn_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        login_btn_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.28).toFloat(),
            resources.displayMetrics
        ).toInt()
        login_btn_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        login_btn_lay.gravity = Gravity.LEFT
        login_btn_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.7).toFloat(),
            resources.displayMetrics
        ).toInt()
        login_btn_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.06).toFloat(),
            resources.displayMetrics
        ).toInt()
        val login_drawable = GradientDrawable()
        login_drawable.cornerRadius =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenHeightDp * 0.03).toFloat(),
                resources.displayMetrics
            )
                .toInt().toFloat()
        // No fill colour is set, only a 1 px stroke, so the login button is drawn as an outline,
        // unlike the filled register button.
        login_drawable.setStroke(1, Color.parseColor(decodeText("")))
        login_btn.background = login_drawable
        // A tap goes through doLogin, which validates, saves the account text and then starts
        // LoginTask.
        login_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doLogin()
            }
        })
        account_bg.addView(login_btn, login_btn_lay)


        // Unlike the other texts, this text size is based on the screen width: 4.5% of 360 dp
        // gives 16.2 sp. The view spans the full screen width and centres its text.
        var custom_service = TextView(this)
        custom_service.setText(decodeText(""))
        custom_service.setTextSize((screenWidthDp * 0.045).toFloat())
        custom_service.setGravity(Gravity.CENTER)
        custom_service.setTextColor(Color.parseColor(decodeText("")))

        var custom_service_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        custom_service_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        custom_service_lay.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        custom_service_lay.gravity = Gravity.LEFT
        custom_service_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidthDp,
            resources.displayMetrics
        ).toInt()
        custom_service_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeightDp * 0.06).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The URL is read from local storage at tap time, so a value stored after this view was
        // built still applies. An empty stored value makes the tap do nothing.
        custom_service.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var service_url = CommUrlApi.getLocalKV(this@LoginActivity, decodeTextTip(""))
                if (service_url != "") {
                    CommUrlApi.openCustomUrl(this@LoginActivity, service_url)
                }
            }
        })
        account_bg.addView(custom_service, custom_service_lay)
    }

    /**
     * Full-screen overlay, hidden until showLoading is called. Because it is clickable, it
     * consumes touches, so the form underneath cannot be tapped while a request is running.
     */
    private lateinit var loading_node_bg: FrameLayout

    /**
     * showLoading writes its message into this view.
     */
    private lateinit var _progress_tip_text: TextView

    /**
     * Must run after account_layout: the overlay is added to the content last, so it is drawn
     * above the header and the form. An alpha of 0xa0 (160 of 255) dims the screen to about 63%
     * opacity.
     */
    fun loading_layout() {
        var screenWidthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screenHeightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        loading_node_bg = FrameLayout(this)
        loading_node_bg.setBackgroundColor(Color.argb(0xa0, 0x00, 0x00, 0x00))
        // Created as GONE, so it takes no space and draws nothing until showLoading makes it
        // visible.
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)
        val loading_node_bg_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        loading_node_bg_lay.gravity = Gravity.CENTER
        this@LoginActivity.addContentView(loading_node_bg, loading_node_bg_lay)

        // The MATCH_PARENT values passed here are overwritten by the explicit width and height
        // below, giving a centred square box 24% of the screen width on each side; for example,
        // 86.4 dp on a 360 dp screen.
        val loading_node_rect = FrameLayout(this)
        loading_node_rect.setBackgroundColor(Color.argb(0xa0, 0x00, 0x00, 0x00))
        loading_node_rect.setClickable(true)
        loading_node_rect.setVisibility(View.VISIBLE)
        val loading_node_rect_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        loading_node_rect_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        loading_node_rect_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node_rect_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node_rect_lay.gravity = Gravity.CENTER
        val loading_node_rect_drawable = GradientDrawable()
        // The corner radius is 2% of the screen width, 7.2 dp on a 360 dp screen, truncated to
        // whole pixels.
        loading_node_rect_drawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.02).toFloat(),
            resources.displayMetrics
        )
            .toInt().toFloat()

        loading_node_rect_drawable.setColor(Color.parseColor(decodeText("")))

        loading_node_rect.background = loading_node_rect_drawable
        loading_node_bg.addView(loading_node_rect, loading_node_rect_lay)

        // The spinner image is 10% of the screen width square and is centred in the box.
        val loading_node_img = ImageView(this)
        loading_node_img.setBackgroundResource(decodeInt(978142282))
        val loading_node_img_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        loading_node_img_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            resources.displayMetrics
        ).toInt()
        loading_node_img_lay.gravity = Gravity.CENTER
        loading_node_img_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_node_img_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Rotates the image about its own centre, since both pivots are 0.5 relative to the view
        // itself. One turn takes 500 ms and repeats without end. The animation is started once
        // here, not in showLoading.
        val rotateAnimation =
            RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.setDuration(500)
        rotateAnimation.setRepeatCount(Animation.INFINITE)
        rotateAnimation.setFillAfter(true)
        loading_node_img.startAnimation(rotateAnimation)

        loading_node_rect.addView(loading_node_img, loading_node_img_lay)

        _progress_tip_text = TextView(this)
        _progress_tip_text.setText(decodeText(""))
        _progress_tip_text.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        _progress_tip_text.setTextSize((screenHeightDp * 0.015).toFloat())
        _progress_tip_text.setGravity(Gravity.CENTER)
        var _progress_tip_text_lay = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // With CENTER gravity, the top margin shifts the text down from the box's centre, so the
        // text sits below the spinner instead of over it.
        _progress_tip_text_lay.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.095).toFloat(),
            resources.displayMetrics
        ).toInt()
        _progress_tip_text_lay.gravity = Gravity.CENTER
        _progress_tip_text_lay.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt()
        _progress_tip_text_lay.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidthDp * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()

        loading_node_rect.addView(_progress_tip_text, _progress_tip_text_lay)
    }

    /**
     * Relies on loading_layout having run; otherwise these lateinit fields throw
     * UninitializedPropertyAccessException. The message is set before the overlay is shown, so the
     * new text is visible as soon as it appears.
     */
    fun showLoading(loading_str: String) {
        _progress_tip_text.setText(loading_str)
        loading_node_bg.visibility = View.VISIBLE
    }

    /**
     * Both tasks call this at the start of onPostExecute, so the overlay is removed whatever the
     * outcome of the request.
     */
    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }


    /**
     * Order matters here. setContentView must come first so that addContentView has a content
     * root, then the header, then the form, which creates the fields the validators read, and last
     * the overlay so it draws on top.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(decodeInt(977880340))
        head_layout()
        account_layout()
        loading_layout()
    }

    /**
     * An empty override consumes the back key, so the system back action does not close this
     * screen.
     */
    override fun onBackPressed() {

    }

    fun showLines(line_str: String) {}

    /**
     * Private helpers that can be called without qualification from the activity and from the
     * nested task classes.
     */
    companion object {

        // Decoders for the obfuscated string literals and resource ids

        private fun decodeInt(param_int:Int):Int {
            // Splits the value into its four bytes, lowest first, XORs each byte with the same
            // constant and puts them back in the same order. Each byte is masked with 255 before
            // reassembly, so only the constant's lowest 8 bits affect the result, and applying the
            // function twice gives back the input.
            var decode_int_arr = IntArray(4)
            decode_int_arr[0] = param_int and 255
            decode_int_arr[1] = param_int shr 8 and 255
            decode_int_arr[2] = param_int shr 16 and 255
            decode_int_arr[3] = param_int shr 24 and 255
            var decode_num = 0x6e28c45
            for (i in decode_int_arr.indices) {
                decode_int_arr[i] = decode_int_arr[i] xor decode_num
            }
            // Kotlin's infix and and shl have equal precedence and are evaluated left to right, so
            // decode_int_arr[1] and 255 shl 8 means (x and 255) shl 8.
            return decode_int_arr[0] and 255 or (decode_int_arr[1] and 255 shl 8) or (
                    decode_int_arr[2] and 255 shl 16
                    ) or (decode_int_arr[3] and 255 shl 24)
        }


        /**
         * Transforms each char according to its index modulo 4. Indexes 0, 1 and 2 XOR the char
         * code with three different constants, and index 3 takes its bitwise complement. toChar
         * keeps only the low 16 bits, so only each constant's low 16 bits matter, the output has
         * the same length as the input, and applying the function twice restores the input.
         */
        private fun decodeText(str:String):String {
            var en_str_arr = StringBuilder()
            var decode_str_arr = str.toCharArray()
            for (i in decode_str_arr.indices) {
                if (i % 4 == 0) {
                    en_str_arr.append(((decode_str_arr[i].toInt() xor 0x3a624).toChar()))
                } else if (i % 4 == 1) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x583ba555).toChar())
                } else if (i % 4 == 2) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0xde25bb80.toInt()).toChar())
                } else if (i % 4 == 3) {
                    en_str_arr.append(decode_str_arr[i].toInt().inv().toChar())
                }
            }
            return en_str_arr.toString()
        }

        private  fun decodeIntFinish(param_int:Int):Int {
            var decode_int_arr = IntArray(4)
            decode_int_arr[0] = param_int and 255
            decode_int_arr[1] = param_int shr 8 and 255
            decode_int_arr[2] = param_int shr 16 and 255
            decode_int_arr[3] = param_int shr 24 and 255
            var decode_num = 0x6d048ffd
            for (i in decode_int_arr.indices) {
                decode_int_arr[i] = decode_int_arr[i] xor decode_num
            }
            return decode_int_arr[0] and 255 or (decode_int_arr[1] and 255 shl 8) or (
                    decode_int_arr[2] and 255 shl 16
                    ) or (decode_int_arr[3] and 255 shl 24)
        }

        private  fun decodeTextFinish(str:String):String {
            var en_str_arr = StringBuilder()
            var decode_str_arr = str.toCharArray()
            for (i in decode_str_arr.indices) {
                if (i % 4 == 0) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x151ab).toChar())
                } else if (i % 4 == 1) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x32e79f5).toChar())
                } else if (i % 4 == 2) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x65a41a23).toChar())
                } else if (i % 4 == 3) {
                    en_str_arr.append(decode_str_arr[i].toInt().inv().toChar())
                }
            }
            return en_str_arr.toString()
        }

        private  fun decodeIntRegister(param_int:Int):Int {
            var decode_int_arr = IntArray(4)
            decode_int_arr[0] = param_int and 255
            decode_int_arr[1] = param_int shr 8 and 255
            decode_int_arr[2] = param_int shr 16 and 255
            decode_int_arr[3] = param_int shr 24 and 255
            var decode_num = 0x8e564f93.toInt()
            for (i in decode_int_arr.indices) {
                decode_int_arr[i] = decode_int_arr[i] xor decode_num
            }
            return decode_int_arr[0] and 255 or (decode_int_arr[1] and 255 shl 8) or (
                    decode_int_arr[2] and 255 shl 16
                    ) or (decode_int_arr[3] and 255 shl 24)
        }

        private  fun decodeTextRegister(str:String):String {
            var en_str_arr = StringBuilder()
            var decode_str_arr = str.toCharArray()
            for (i in decode_str_arr.indices) {
                if (i % 4 == 0) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x488ed).toChar())
                } else if (i % 4 == 1) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x588f4a3f).toChar())
                } else if (i % 4 == 2) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0xede9dfdf.toInt()).toChar())
                } else if (i % 4 == 3) {
                    en_str_arr.append(decode_str_arr[i].toInt().inv().toChar())
                }
            }
            return en_str_arr.toString()
        }


        private  fun decodeIntLogin(param_int:Int):Int {
            var decode_int_arr = IntArray(4)
            decode_int_arr[0] = param_int and 255
            decode_int_arr[1] = param_int shr 8 and 255
            decode_int_arr[2] = param_int shr 16 and 255
            decode_int_arr[3] = param_int shr 24 and 255
            var decode_num = 0xc99d1fab.toInt()
            for (i in decode_int_arr.indices) {
                decode_int_arr[i] = decode_int_arr[i] xor decode_num
            }
            return decode_int_arr[0] and 255 or (decode_int_arr[1] and 255 shl 8) or (
                    decode_int_arr[2] and 255 shl 16
                    ) or (decode_int_arr[3] and 255 shl 24)
        }

        private  fun decodeTextLogin(str:String):String {
            var en_str_arr = StringBuilder()
            var decode_str_arr = str.toCharArray()
            for (i in decode_str_arr.indices) {
                if (i % 4 == 0) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x49521).toChar())
                } else if (i % 4 == 1) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x59c2275f).toChar())
                } else if (i % 4 == 2) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x44e83da5).toChar())
                } else if (i % 4 == 3) {
                    en_str_arr.append(decode_str_arr[i].toInt().inv().toChar())
                }
            }
            return en_str_arr.toString()
        }

        private  fun decodeIntTip(param_int:Int):Int {
            var decode_int_arr = IntArray(4)
            decode_int_arr[0] = param_int and 255
            decode_int_arr[1] = param_int shr 8 and 255
            decode_int_arr[2] = param_int shr 16 and 255
            decode_int_arr[3] = param_int shr 24 and 255
            var decode_num = 0xbc9f121a.toInt()
            for (i in decode_int_arr.indices) {
                decode_int_arr[i] = decode_int_arr[i] xor decode_num
            }
            return decode_int_arr[0] and 255 or (decode_int_arr[1] and 255 shl 8) or (
                    decode_int_arr[2] and 255 shl 16
                    ) or (decode_int_arr[3] and 255 shl 24)
        }

        /**
         * Applies the same per-index scheme as decodeText with its own constants; the service
         * link's click listener reads its storage key through it.
         */
        private fun decodeTextTip(str: String): String {
            var en_str_arr = StringBuilder()
            var decode_str_arr = str.toCharArray()
            for (i in decode_str_arr.indices) {
                if (i % 4 == 0) {
                    en_str_arr.append(((decode_str_arr[i].toInt() xor 0x4c469).toChar()))
                } else if (i % 4 == 1) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x59d12b63).toChar())
                } else if (i % 4 == 2) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x79bdaa8d).toChar())
                } else if (i % 4 == 3) {
                    en_str_arr.append(decode_str_arr[i].toInt().inv().toChar())
                }
            }
            return en_str_arr.toString()
        }

        private  fun decodeIntResult(param_int:Int):Int {
            var decode_int_arr = IntArray(4)
            decode_int_arr[0] = param_int and 255
            decode_int_arr[1] = param_int shr 8 and 255
            decode_int_arr[2] = param_int shr 16 and 255
            decode_int_arr[3] = param_int shr 24 and 255
            var decode_num = 0xc22870ce.toInt()
            for (i in decode_int_arr.indices) {
                decode_int_arr[i] = decode_int_arr[i] xor decode_num
            }
            return decode_int_arr[0] and 255 or (decode_int_arr[1] and 255 shl 8) or (
                    decode_int_arr[2] and 255 shl 16
                    ) or (decode_int_arr[3] and 255 shl 24)
        }

        /**
         * Applies the same per-index XOR and complement scheme as decodeText with its own
         * constants; RegisterTask.onPostExecute reads every reply key and alert text through it.
         */
        private  fun decodeTextResult(str:String):String {
            var en_str_arr = StringBuilder()
            var decode_str_arr = str.toCharArray()
            for (i in decode_str_arr.indices) {
                if (i % 4 == 0) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x4532f).toChar())
                } else if (i % 4 == 1) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x587f6bcd).toChar())
                } else if (i % 4 == 2) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0xb8cb46bd.toInt()).toChar())
                } else if (i % 4 == 3) {
                    en_str_arr.append(decode_str_arr[i].toInt().inv().toChar())
                }
            }
            return en_str_arr.toString()
        }

        private  fun decodeIntLoginResult(param_int:Int):Int {
            var decode_int_arr = IntArray(4)
            decode_int_arr[0] = param_int and 255
            decode_int_arr[1] = param_int shr 8 and 255
            decode_int_arr[2] = param_int shr 16 and 255
            decode_int_arr[3] = param_int shr 24 and 255
            var decode_num = 0xaa8fd035.toInt()
            for (i in decode_int_arr.indices) {
                decode_int_arr[i] = decode_int_arr[i] xor decode_num
            }
            return decode_int_arr[0] and 255 or (decode_int_arr[1] and 255 shl 8) or (
                    decode_int_arr[2] and 255 shl 16
                    ) or (decode_int_arr[3] and 255 shl 24)
        }

        /**
         * Applies the same per-index scheme as decodeText with its own constants;
         * LoginTask.onPostExecute reads every reply key and alert text through it.
         */
        private  fun decodeTextLoginResult(str:String):String {
            var en_str_arr = StringBuilder()
            var decode_str_arr = str.toCharArray()
            for (i in decode_str_arr.indices) {
                if (i % 4 == 0) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x50608).toChar())
                } else if (i % 4 == 1) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0x59e269fa).toChar())
                } else if (i % 4 == 2) {
                    en_str_arr.append((decode_str_arr[i].toInt() xor 0xd580bbc8.toInt()).toChar())
                } else if (i % 4 == 3) {
                    en_str_arr.append(decode_str_arr[i].toInt().inv().toChar())
                }
            }
            return en_str_arr.toString()
        }

    }


}
