/*
 * Builds a user account screen entirely in code and keeps it in step with account data held by
 * CommUrlApi. onCreate runs head_layout, loading_layout, layout_init and office_init in that
 * order, which assigns the lateinit views that later methods read, then shows the loading overlay
 * and starts an InfoTask. InfoTask fetches data on a worker thread and stores it through
 * CommUrlApi, then on the main thread hides the overlay and calls updateTime. updateTime switches
 * between the logged-in and logged-out controls and writes the expiry line. Login, logout and each
 * screen opened from the list with request code 34952 lead back to the same refresh path, and
 * every size is a fraction of the screen in dp turned back into pixels with TypedValue.
 */
package com.renlebex.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.renlebex.app.MainActivity

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class UserActivity : BaseActivity() {
    var _this = this
    /**
     * Reads from a private SharedPreferences file whose name comes from decodeText; a missing key,
     * or a stored null, yields "" so callers test for emptiness rather than null.
     */
    fun getLocalKV(context: Context, key: String): String {
        var sp: SharedPreferences =
            context.getSharedPreferences(decodeText("").intern(), Context.MODE_PRIVATE)
        return sp.getString(key, "") ?: ""
    }

    /**
     * Writes into the same preferences file as getLocalKV; commit writes synchronously on the
     * calling thread and its boolean result is ignored, so a failed write goes unnoticed.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        var sp: SharedPreferences =
            context.getSharedPreferences(decodeText("").intern(), Context.MODE_PRIVATE)
        var editor: SharedPreferences.Editor = sp.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Header container, created in head_layout and placed with addContentView over the layout set
     * in onCreate.
     */
    private lateinit var head_bg: FrameLayout
    /**
     * Builds the header with a close button and the logout button; it must run before updateTime
     * because it is the only place logoutBtn and lineAdapter are assigned.
     */
    fun head_layout() {
        //创建头部布局
        var display = resources.displayMetrics
        // Screen size in dp is pixels divided by density, e.g. 1080 px at density 3 gives 360 dp;
        // every size below is a fraction of these values converted back to pixels.
        var windowWidth = display.widthPixels / display.density
        var windowHeight = display.heightPixels / display.density

        // Window background id comes from decodeId; layout_init sets the same id again.
        window.decorView.setBackgroundResource(decodeId(1445013854))

        head_bg = FrameLayout(this)
        var headParam = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headParam.gravity = Gravity.LEFT
        // Full width: 360 dp goes back through applyDimension to 1080 px, so the header spans the
        // screen.
        headParam?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            windowWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        // Header height is 7% of screen height, e.g. 780 dp * 0.07 = 54.6 dp, which is 163.8 px
        // and truncates to 163 through toInt.
        headParam?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(head_bg, headParam)

        var btnClose: ImageView = ImageView(this)
        btnClose.setImageResource(decodeId(1445013852))
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Finishes without calling setResult, so any caller sees the default result.
                finish()
            }
        })
        var btnCloseLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        btnCloseLp.gravity = Gravity.LEFT
        btnCloseLp?.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Width and height both use 7% of window height, so the close icon is square and as tall
        // as the header.
        btnCloseLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        btnCloseLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(btnClose, btnCloseLp)

        var txtTitle: TextView = TextView(this)
        txtTitle.setText(decodeText("").intern())
        txtTitle.setTextColor(android.graphics.Color.parseColor(decodeText("").intern()))
        txtTitle.setGravity(Gravity.CENTER)
        // setTextSize with one argument takes sp, so text scales with screen width, e.g. 360 dp *
        // 0.045 = 16.2 sp.
        txtTitle.setTextSize((windowWidth * 0.045).toFloat())
        var txtTitleLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        txtTitleLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        txtTitleLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        txtTitleLp.gravity = Gravity.LEFT
        txtTitleLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        txtTitleLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()
        logoutBtn = TextView(this)
        logoutBtn.setText(decodeText("").intern())
        logoutBtn.setTextColor(android.graphics.Color.parseColor(decodeText("").intern()))
        logoutBtn.setTextSize((windowWidth * 0.045).toFloat())
        logoutBtn.setGravity(Gravity.CENTER)
        // Hidden at first; updateTime shows it only while CommUrlApi.isLogin returns true.
        logoutBtn.setVisibility(View.GONE)
        var logoutBtnLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        logoutBtnLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight * 0f).toFloat(),
            resources.displayMetrics
        ).toInt()
        // A left margin of 75% plus a width of 20% keeps the button in the right part of the
        // header, ending 5% short of the edge.
        logoutBtnLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.75).toFloat(),
            resources.displayMetrics
        ).toInt()
        logoutBtnLp.gravity = Gravity.LEFT
        logoutBtnLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        logoutBtnLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg.addView(logoutBtn, logoutBtnLp)
        // After CommUrlApi.logout the overlay is shown and a new InfoTask reloads data; its
        // onPostExecute hides the overlay and redraws through updateTime.
        logoutBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                CommUrlApi.logout(this@UserActivity)
                showLoading()
                InfoTask().execute(this@UserActivity)
            }
        })

        // Only assignment of the lateinit lineAdapter, starting with an empty list.
        lineAdapter = LineAdapter(this)
        lineAdapter.setList(ArrayList<LineItem>())
    }

    /**
     * Any result for request code 34952 reloads account data, whatever resultCode and data hold;
     * LoginActivity, FreeActivity, VipActivity and FaqActivity are all started with this code, so
     * returning from each refreshes the screen, while other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            34952 -> {
                showLoading()
                InfoTask().execute(this)
            }
        }
    }

    /**
     * Nested rather than inner, so it has no implicit link to the activity; it keeps one itself in
     * _this and carries its own decodeText because the activity's is private.
     */
    class InfoTask : AsyncTask<Context, Void, String>() {
        /**
         * Set in doInBackground from params[0] and read again in onPostExecute, so the task holds
         * the activity until it completes.
         */
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        lateinit var _this: UserActivity
        /**
         * Runs on a worker thread, and params[0] must be a UserActivity or the cast throws
         * ClassCastException. If a value is stored under the decoded key, user info is fetched and
         * saved with updateUserInfo; otherwise general info is fetched and saved with updateInfo.
         * An empty reply skips the save, and the reply is returned either way.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = (context as UserActivity)

            var sRet = CommUrlApi.getLocalKV(context, decodeText("").intern())
            if (sRet != "") {
                sRet = CommUrlApi.getUserInfo(context)
                if (sRet != "") {
                    CommUrlApi.updateUserInfo(context, sRet)
                }
            } else {
                sRet = CommUrlApi.getInfo(context)
                if (sRet != "") {
                    CommUrlApi.updateInfo(context, sRet)
                }
            }
            return sRet
        }

        override fun onPreExecute() {

        }

        /**
         * Runs on the main thread, so touching views is allowed; result is not inspected, so the
         * overlay is hidden and the screen redrawn from stored data even when the fetch returned
         * nothing.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            _this.updateTime()
        }

        // Decodes an obfuscated string literal
        private fun decodeText(given: String): String {
            // Each char is transformed by its index mod 4: indexes 0, 1 and 2 are XORed with a
            // constant and index 3 is bit-inverted; toChar keeps only the low 16 bits, so only
            // those bits of each constant count, and these constants differ from the activity's
            // own decodeText.
            val orig = given.toCharArray()
            val mut = StringBuilder()
            for (i in orig.indices) {
                when (i % 4) {
                    0 -> mut.append((0x3e400 xor orig[i].code).toChar())
                    1 -> mut.append((0x5855ace7 xor orig[i].code).toChar())
                    2 -> mut.append((0x42d65e5a xor orig[i].code).toChar())
                    3 -> mut.append(orig[i].code.inv().toChar())
                }
            }
            return mut.toString()
        }

    }

    /**
     * Full-screen overlay toggled by showLoading and hideLoading; it is assigned in
     * loading_layout, so neither may run before it.
     */
    private lateinit var loading_node_bg: FrameLayout

    fun loading_layout() {
        //初始化
        var display = resources.displayMetrics
        var windowWidth = display.widthPixels / display.density
        var windowHeight = display.heightPixels / display.density

        loading_node_bg = FrameLayout(this)
        // Alpha 160 of 255 dims what lies beneath to about 63% black.
        loading_node_bg.setBackgroundColor(android.graphics.Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        // Clickable, so taps that land on the overlay are consumed instead of reaching views
        // beneath it while loading.
        loading_node_bg.setClickable(true)
        var loading_node_bgLp =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loading_node_bgLp.gravity = Gravity.CENTER
        addContentView(loading_node_bg, loading_node_bgLp)

        var loading_bg: FrameLayout = FrameLayout(this)
        loading_bg.setBackgroundColor(android.graphics.Color.argb(160, 0, 0, 0))
        loading_bg.setClickable(true)
        loading_bg.setVisibility(View.VISIBLE)
        var loading_bgLp =
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loading_bgLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        // A centered square box with a side of 24% of width, e.g. 86.4 dp on a 360 dp screen.
        loading_bgLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_bgLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_bgLp.gravity = Gravity.CENTER
        var gd: GradientDrawable = GradientDrawable()
        // Corner radius is 2% of width in pixels, truncated to a whole number before going back to
        // float.
        gd.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        gd.setColor(android.graphics.Color.parseColor(decodeText("").intern()))
        loading_bg.background = gd
        loading_node_bg.addView(loading_bg, loading_bgLp)

        var loading_image: ImageView = ImageView(this)
        loading_image.setBackgroundResource(decodeId(1445013542))
        var loading_imageLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        loading_imageLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_imageLp.gravity = Gravity.CENTER
        loading_imageLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_imageLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Pivots at half the image's own width and height, so it spins about its center, one turn
        // per 500 ms without end; it starts here even though the overlay is still hidden.
        var animation: RotateAnimation =
            RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)// 旋转的角度和中心坐标
        animation.duration = 500// 执行动画的时间
        animation.repeatCount = Animation.INFINITE
        animation.fillAfter = true// 动画执行完后是否停留在执行完的状态
        loading_image.startAnimation(animation)
        loading_bg.addView(loading_image, loading_imageLp)

        var txtLoading = TextView(this)
        txtLoading.setText(decodeText("").intern())
        txtLoading.setTextColor(android.graphics.Color.rgb(255, 255, 255))
        // Label size follows height rather than width, e.g. 780 dp * 0.015 = 11.7 sp.
        txtLoading.setTextSize((windowHeight * 0.015).toFloat())
        txtLoading.setGravity(Gravity.CENTER)
        var txtLoadingLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // With CENTER gravity the top margin shifts the label 9.5% of width down from the box
        // center, below the spinner, whose half-height is 5% of width.
        txtLoadingLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.095).toFloat(),
            resources.displayMetrics
        ).toInt()
        txtLoadingLp.gravity = Gravity.CENTER
        txtLoadingLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt()
        txtLoadingLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_bg.addView(txtLoading, txtLoadingLp)
    }


    /**
     * Changes visibility only, so it must be called on the main thread, as its callers here are:
     * onCreate, click handlers and onActivityResult.
     */
    fun showLoading() {
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    /**
     * Called from InfoTask.onPostExecute once a fetch finishes.
     */
    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * Controls that updateTime shows, hides or fills; all four are assigned in layout_init.
     */
    private lateinit var more: TextView
    private lateinit var loginBtn: TextView
    private lateinit var account: TextView
    private lateinit var expireAccount: TextView

    /**
     * Builds the account area: the login button and the account name share one spot and updateTime
     * shows them alternately, with the expiry line beneath.
     */
    fun layout_init() {
        //初始化
        var display = resources.displayMetrics
        var windowWidth = display.widthPixels / display.density
        var windowHeight = display.heightPixels / display.density

        window.decorView.setBackgroundResource(decodeId(1445013854))
        var txtUserTitle = TextView(this)
        txtUserTitle.setText(decodeText("").intern())
        txtUserTitle.setSingleLine()
        txtUserTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        txtUserTitle.setTextColor(android.graphics.Color.parseColor(decodeText("").intern()))
        txtUserTitle.setTextSize((windowWidth * 0.055).toFloat())
        txtUserTitle.setGravity(Gravity.CENTER)
        var txtUserTitleLp: FrameLayout.LayoutParams
        txtUserTitleLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        txtUserTitleLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()
        txtUserTitleLp.gravity = Gravity.CENTER_HORIZONTAL
        txtUserTitleLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.32).toFloat(),
            resources.displayMetrics
        ).toInt()
        txtUserTitleLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        var top_bg = TextView(this)
        top_bg.setBackgroundColor(android.graphics.Color.parseColor(decodeText("").intern()))
        var top_bgLp: FrameLayout.LayoutParams
        top_bgLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Rounded card 90% wide and 30% of width tall, starting 20% of width down and 5% in from
        // the left, so it is centered horizontally.
        top_bgLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.20).toFloat(),
            resources.displayMetrics
        ).toInt()
        top_bgLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()

        top_bgLp.gravity = Gravity.LEFT
        top_bgLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        top_bgLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()

        var gd: GradientDrawable
        gd = GradientDrawable()
        // Corner radius is 3% of width, truncated to whole pixels.
        gd.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        gd.setColor(android.graphics.Color.parseColor(decodeText("").intern()))
        top_bg.background = gd

        var ic_vip = ImageView(this)
        ic_vip.setBackgroundResource(decodeId(1445013505))
        var ic_vipLp: FrameLayout.LayoutParams
        ic_vipLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        ic_vipLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.275).toFloat(),
            resources.displayMetrics
        ).toInt()
        ic_vipLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.11).toFloat(),
            resources.displayMetrics
        ).toInt()

        ic_vipLp.gravity = Gravity.LEFT
        ic_vipLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        ic_vipLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        //登录

        loginBtn = TextView(this)
        loginBtn.setText(decodeText("").intern())
        loginBtn.setSingleLine()
        loginBtn.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        loginBtn.setTextColor(android.graphics.Color.parseColor(decodeText("").intern()))
        loginBtn.setTextSize((windowWidth * 0.055).toFloat())
        loginBtn.setGravity(Gravity.CENTER_HORIZONTAL)
        var loginBtnLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        loginBtnLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()
        loginBtnLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        loginBtnLp.gravity = Gravity.LEFT
        loginBtnLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        loginBtnLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.2).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Placed 63% of width from the left near the login row; updateTime shows it only while
        // logged out.
        more = TextView(this)
        more.setBackgroundResource(decodeId(1445013831))
        var moreLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        moreLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.17).toFloat(),
            resources.displayMetrics
        ).toInt()
        moreLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.63).toFloat(),
            resources.displayMetrics
        ).toInt()
        moreLp.gravity = Gravity.LEFT
        moreLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        moreLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Views added later are drawn above earlier ones in the content frame, so loginBtn, added
        // after more, lies on top where the two overlap.
        addContentView(more, moreLp)
        addContentView(loginBtn, loginBtnLp)
        // Opens LoginActivity with request code 34952 so onActivityResult reloads data when it
        // returns.
        loginBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@UserActivity, LoginActivity::class.java)
                startActivityForResult(intent, 34952)
            }
        })


        account = TextView(this)
        // Starts empty; updateTime fills it from the value stored under a decoded key.
        account.setText("")
        account.setSingleLine()
        account.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        account.setTextColor(android.graphics.Color.parseColor(decodeText("").intern()))
        account.setTextSize((windowWidth * 0.05).toFloat())
        account.setGravity(Gravity.CENTER_HORIZONTAL)
        var accountLp: FrameLayout.LayoutParams
        accountLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        accountLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt()
        accountLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        accountLp.gravity = Gravity.LEFT
        accountLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        accountLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(account, accountLp)



        expireAccount = TextView(this)
        expireAccount.setText(decodeText("").intern())
        expireAccount.setSingleLine()
        expireAccount.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        expireAccount.setTextColor(android.graphics.Color.parseColor(decodeText("").intern()))
        expireAccount.setTextSize((windowWidth * 0.035).toFloat())
        expireAccount.setGravity(Gravity.CENTER_HORIZONTAL)
        var expireAccountLp: FrameLayout.LayoutParams
        expireAccountLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Sits 26% of width down, just under the login row that starts at 18%.
        expireAccountLp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.26).toFloat(),
            resources.displayMetrics
        ).toInt()
        expireAccountLp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        expireAccountLp.gravity = Gravity.LEFT
        expireAccountLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        expireAccountLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(expireAccount, expireAccountLp)
    }

    /**
     * Assigned in head_layout with an empty list.
     */
    lateinit var lineAdapter: LineAdapter
    /**
     * Redraws the account area from stored state, so head_layout and layout_init must have run;
     * InfoTask.onPostExecute calls it on the main thread.
     */
    fun updateTime() {

        // endtime must return a decimal integer string, because expire.toLong() below throws
        // NumberFormatException otherwise.
        var expire = CommUrlApi.endtime(this)
        var isLogin: Boolean = CommUrlApi.isLogin(this)


        account.setText(CommUrlApi.getLocalKV(this, decodeText("").intern()))
        Log.e(decodeText("").intern(), decodeText("").intern() + isLogin)
        // Logged in hides the login button and more and shows logout and the account name; logged
        // out does the reverse, so only one control of each pair is visible.
        if (CommUrlApi.isLogin(this)) {
            loginBtn.setVisibility(View.GONE)
            more.setVisibility(View.GONE)
            logoutBtn.setVisibility(View.VISIBLE)
            account.setVisibility(View.VISIBLE)

        } else {
            loginBtn.setVisibility(View.VISIBLE)
            more.setVisibility(View.VISIBLE)
            logoutBtn.setVisibility(View.GONE)
            account.setVisibility(View.GONE)
        }

        // expired is taken as seconds and multiplied by 1000 because Date takes milliseconds, e.g.
        // 86400 becomes 86400000; formatting uses the device's default locale and time zone.
        var expired: Long = expire.toLong()
        var sdf = SimpleDateFormat(decodeText("").intern())
        // isVip is tested first, so a VIP account shows a date even if isUnlimit would also be
        // true; an unlimited account gets fixed text with no date, and any other gets the date
        // after its own prefix.
        if(CommUrlApi.isVip(this)) {
            expireAccount.setText(decodeText("").intern() + sdf.format(Date(expired * 1000)))
        } else if(CommUrlApi.isUnlimit(this)) {
            expireAccount.setText(decodeText("").intern())
        } else {
            expireAccount.setText(decodeText("").intern() + sdf.format(Date(expired * 1000)))
        }

    }

    private lateinit var myListView: ListView

    /**
     * Reads a JSON array of entries saved under a decoded key, shows them in a ListView between
     * the account area and a version footer, and handles taps by opening a screen or a URL.
     */
    fun office_init() {
        var display = resources.displayMetrics
        var windowWidth = display.widthPixels / display.density
        var windowHeight = display.heightPixels / display.density

        var context = this@UserActivity
        var strOffice: String = getLocalKV(context, decodeText("").intern())
        var arrayOffice: ArrayList<MainActivity.Office> = ArrayList()
        // A missing key leaves the list empty; a malformed string makes JSONArray throw
        // JSONException, which is not caught here and would abort onCreate.
        if (strOffice != "") {
            var tmpJsonArray = JSONArray(strOffice)
            if (tmpJsonArray.length() > 0) {
                for (i in 0..tmpJsonArray.length() - 1) {
                    // Each element is turned back into text and reparsed, so an element that is
                    // not a JSON object throws; absent fields keep the defaults of
                    // MainActivity.Office, and inapp must be an integer string or toInt throws
                    // NumberFormatException.
                    val jsonObj = JSONObject(tmpJsonArray.get(i).toString())
                    var office = MainActivity.Office()
                    if (jsonObj.has(decodeText("").intern())) {
                        office.name = jsonObj.get(decodeText("").intern()).toString()
                    }
                    if (jsonObj.has(decodeText("").intern())) {
                        office.url = jsonObj.get(decodeText("").intern()).toString()
                    }
                    if (jsonObj.has(decodeText("").intern())) {
                        office.icon = jsonObj.get(decodeText("").intern()).toString()
                    }
                    if (jsonObj.has(decodeText("").intern())) {
                        office.inapp = jsonObj.get(decodeText("").intern()).toString().toInt()
                    }
                    if (jsonObj.has(decodeText("").intern())) {
                        office.color = jsonObj.get(decodeText("").intern()).toString()
                    }
                    arrayOffice.add(office)
                }
            }
        }
        myListView = ListView(context)
        myListView.setBackgroundColor(android.graphics.Color.parseColor(decodeText("").intern()))
        myListView.setDividerHeight(0)
        var ListViewParam = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The list starts 35% of width down and is as tall as the screen height minus 55% of
        // width, e.g. 780 - 198 = 582 dp on a 360 by 780 dp screen, leaving 20% of width at the
        // bottom for the footer.
        ListViewParam.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.35).toFloat(),
            resources.displayMetrics
        ).toInt()
        ListViewParam?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            windowWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        ListViewParam?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowHeight - windowWidth * 0.55).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(myListView, ListViewParam)


        var txtVersion: TextView = TextView(context)
        // Footer pinned by gravity BOTTOM, 12% of width tall, showing a prefix followed by
        // CommUrlApi.getVersionName.
        txtVersion.setText(decodeText("").intern() + CommUrlApi.getVersionName(context))
        txtVersion.setTextColor(android.graphics.Color.parseColor(decodeText("").intern()))
        txtVersion.setBackgroundColor(android.graphics.Color.parseColor(decodeText("").intern()))
        txtVersion.setTextSize((windowWidth * 0.035).toFloat())
        txtVersion.setGravity(Gravity.CENTER)
        var txtVersionLp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        txtVersionLp.gravity = Gravity.BOTTOM
        txtVersionLp?.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            windowWidth.toFloat(),
            resources.displayMetrics
        ).toInt()
        txtVersionLp?.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (windowWidth * 0.12).toFloat(),
            resources.displayMetrics
        ).toInt()
        addContentView(txtVersion, txtVersionLp)
        // The adapter gets the list parsed above and a layout id from decodeId.
        myListView.setAdapter(MainActivity.OfficeAdapter(context, decodeId(1445275971), arrayOffice))
        // Inside this object every decodeText call resolves to the object's own decodeText, whose
        // constants differ from the activity's, so the keys here are decoded differently from
        // those in office_init.
        myListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            // Re-reads and reparses the stored list on every tap, so position indexes the list as
            // stored now, which can differ from what office_init displayed; a position past its
            // end returns without action.
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                var strOffice1: String = getLocalKV(this@UserActivity, decodeText("").intern())
                var arrayOffice1: ArrayList<MainActivity.Office> = ArrayList()
                if (strOffice1 != "") {
                    var tmpJsonArray = JSONArray(strOffice1)
                    if (tmpJsonArray.length() > 0) {
                        for (i in 0..tmpJsonArray.length() - 1) {
                            val jsonObj = JSONObject(tmpJsonArray.get(i).toString())
                            var office = MainActivity.Office()
                            if (jsonObj.has(decodeText("").intern())) {
                                office.name = jsonObj.get(decodeText("").intern()).toString()
                            }
                            if (jsonObj.has(decodeText("").intern())) {
                                office.url = jsonObj.get(decodeText("").intern()).toString()
                            }
                            if (jsonObj.has(decodeText("").intern())) {
                                office.inapp = jsonObj.get(decodeText("").intern()).toString().toInt()
                            }
                            if (jsonObj.has(decodeText("").intern())) {
                                office.icon = jsonObj.get(decodeText("").intern()).toString()
                            }
                            if (jsonObj.has(decodeText("").intern())) {
                                office.color = jsonObj.get(decodeText("").intern()).toString()
                            }
                            arrayOffice1.add(office)
                        }
                    }
                }
                if (arrayOffice1.size < position + 1) return
                Log.e(
                    decodeText("").intern(),
                    decodeText("").intern() + arrayOffice1.get(position).icon
                )
                // icon picks the target, tested in order against three decoded values:
                // FreeActivity, VipActivity or FaqActivity, each started with request code 34952;
                // for the FaqActivity case the entry's url is saved through CommUrlApi.setLocalKV
                // first.
                if (arrayOffice1.get(position).icon == decodeText("").intern()) {
                    val intent = Intent(this@UserActivity, FreeActivity::class.java)
                    startActivityForResult(intent, 34952)
                } else if (arrayOffice1.get(position).icon == decodeText("").intern()) {
                    val intent = Intent(this@UserActivity, VipActivity::class.java)
                    startActivityForResult(intent, 34952)
                } else if (arrayOffice1.get(position).icon == decodeText("").intern()) {

                    CommUrlApi.setLocalKV(this@UserActivity, decodeText("").intern(), arrayOffice1.get(position).url)
                    val intent = Intent(this@UserActivity, FaqActivity::class.java)
                    startActivityForResult(intent, 34952)
                } else if (arrayOffice1.size >= (position + 1)) {
                    if (arrayOffice1.get(position).url != "") {
                        if (arrayOffice1.get(position).inapp == 1) {
                            CommUrlApi.openCustomUrl(this@UserActivity, arrayOffice1.get(position).url)
                        } else {
                            CommUrlApi.openUrl(this@UserActivity, arrayOffice1.get(position).url)
                        }
                    }
                }
            }

            // Decodes an obfuscated string literal
            private fun decodeText(given: String): String {
                // Uses the same per-index scheme as the other decodeText methods but with its own
                // constants, so one input gives a different result here.
                val orig = given.toCharArray()
                val mut = StringBuilder()
                for (i in orig.indices) {
                    when (i % 4) {
                        0 -> mut.append((0x1d0cb xor orig[i].code).toChar())
                        1 -> mut.append((0x566a47e0 xor orig[i].code).toChar())
                        2 -> mut.append((0x23423a1b xor orig[i].code).toChar())
                        3 -> mut.append(orig[i].code.inv().toChar())
                    }
                }
                return mut.toString()
            }
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView comes first so that each later addContentView call adds to an existing
        // content frame; head_layout then assigns logoutBtn and loading_layout assigns the
        // overlay, both needed before showLoading and updateTime run.
        setContentView(decodeId(1445276024))
        head_layout()
        loading_layout()
        layout_init()
        office_init()
        // Exceptions thrown while showing the overlay or starting the task are printed and
        // creation goes on; failures inside doInBackground are not caught here.
        try {
            showLoading()
            InfoTask().execute(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    private lateinit var bottom_line: TextView
    private lateinit var nodeList: ListView
    /**
     * Assigned in head_layout and shown or hidden by updateTime.
     */
    private lateinit var logoutBtn: TextView

    // Decodes an obfuscated string literal
    private fun decodeText(given: String): String {
        // Used by all activity methods outside InfoTask and the list click listener, which have
        // their own versions. Index mod 4 picks XOR with one of three constants or bitwise
        // inversion, and since toChar keeps the low 16 bits, the negative constant at index 2 acts
        // only through its low 16 bits.
        val orig = given.toCharArray()
        val mut = StringBuilder()
        for (i in orig.indices) {
            when (i % 4) {
                0 -> mut.append((0x46166 xor orig[i].code).toChar())
                1 -> mut.append((0x58812ec0 xor orig[i].code).toChar())
                2 -> mut.append((-0x45659685 xor orig[i].code).toChar())
                3 -> mut.append(orig[i].code.inv().toChar())
            }
        }
        return mut.toString()
    }

    // Decodes an obfuscated resource id by XOR-ing each byte
    private fun decodeId(given: Int): Int {
        // Splits given into four bytes, most significant first, by shr 24 and then shl 8 on each
        // pass. Each byte is ORed with -0x100 and XORed with the constant, but only the low 8 bits
        // survive the reassembly, so each byte is in effect XORed with the constant's low byte
        // 0x29; e.g. a byte 0x00 becomes 0x29.
        val temp = IntArray(4)
        var orig = given
        for (i in temp.indices) {
            temp[i] = orig shr 24
            temp[i] = temp[i] and 0xff or -0x100
            orig = orig shl 8
        }
        temp[0] = temp[0] xor 0x7b1f5529
        temp[1] = temp[1] xor 0x7b1f5529
        temp[2] = temp[2] xor 0x7b1f5529
        temp[3] = temp[3] xor 0x7b1f5529
        return temp[3] and 0xff or (temp[2] and 0xff shl 8) or (temp[1] and 0xff shl 16) or (temp[0] and 0xff shl 24)
    }

    /**
     * Empty override that skips super, so the back key leaves the screen open and the header close
     * button is the way out.
     */
    override fun onBackPressed() {
    }
}
