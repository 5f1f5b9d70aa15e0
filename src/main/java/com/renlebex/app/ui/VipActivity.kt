/*
 * Builds a membership plan screen in code on top of the activity_vip layout, loads the list of
 * plans off the main thread, and hands the chosen plan's URL to CommUrlApi. onCreate calls
 * head_layout, list_layout and loading_layout in that order, so the loading overlay is added last
 * and draws above the grid. It then shows the overlay and starts ListTask. ListTask parses JSON in
 * doInBackground and writes itemList, selectIndex and vipAdapter straight into the activity;
 * onPostExecute binds the adapter and hides the overlay. Row taps and the buy listener both go
 * through doPay, and results from screens it starts return through onActivityResult under request
 * codes 10086 and 10087.
 */
package com.renlebex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VipActivity: BaseActivity()
{
    /**
     * Index into itemList of the plan doPay uses. It starts at 0. selectItem sets it on a tap, and
     * ListTask sets it to the last parsed item whose insale is 1. doPay indexes itemList with it,
     * so it must stay below the list's size.
     */
    private var selectIndex = 0

    /**
     * Top bar container. It spans the full screen width and 7% of the screen height and holds the
     * back button.
     */
    private lateinit var head_bg: FrameLayout

    /**
     * Full-screen dim overlay whose visibility showLoading and hideLoading toggle. loading_layout
     * must create it before either is called, because reading an uninitialised lateinit property
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var loading_node_bg: FrameLayout

    /**
     * Label that acts as the buy button. Its click listener logs and then calls doPay with the
     * current selectIndex.
     */
    private lateinit var buyVipBtn: TextView

    /**
     * Single-column grid of plans. ListTask.onPostExecute gives it its adapter.
     */
    private lateinit var vipGridView: GridView
    /**
     * Public and lateinit so ListTask can assign it from outside. onPostExecute checks
     * isInitialized to tell whether parsing ever produced a list.
     */
    lateinit var vipAdapter: VipAdapter

    /**
     * Set to 1 by showLoading and to 0 by hideLoading; nothing else in this class reads or writes
     * it.
     */
    private var loading: Int = 0

    /**
     * Holds the activity so the anonymous listeners can reach it, because inside an object
     * expression `this` means the listener.
     */
    var _this = this@VipActivity

    /**
     * Plans in JSON array order. onCreate sets it to an empty list, and ListTask later replaces it
     * with the parsed list.
     */
    private lateinit var itemList: ArrayList<VipItem>


    /**
     * Reads a string from a private SharedPreferences file named by decodeString. It returns an
     * empty string when the key is missing or its stored value is null.
     */
    fun getLocalKV(context: Context, key: String): String {
        val sharedPreferences = context.getSharedPreferences(decodeString("").intern(), Activity.MODE_PRIVATE)
        return sharedPreferences.getString(key, "") ?: ""
    }

    /**
     * commit() writes synchronously and blocks the calling thread until the disk write ends,
     * unlike apply().
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPreferences = context.getSharedPreferences(decodeString("").intern(), Activity.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.commit()
    }

    /**
     * Lays out the header, the info card and the description text. Every size is a fraction of the
     * screen in dp, turned back into pixels with applyDimension. For example, on a 1080x1920
     * screen at density 3 (360x640 dp), the header height is 0.07*640 = 44.8 dp, which is 134.4
     * px, truncated to 134.
     */
    fun head_layout(){
        // Screen size in dp, found by dividing pixels by density: 1080 / 3 = 360 dp wide.
        var screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        var context = this

        this.window.decorView.setBackgroundColor(Color.parseColor(decodeString("").intern()))

        this.head_bg = FrameLayout(context)
        head_bg.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        var head_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        head_params.gravity = Gravity.LEFT
        // Turning the full dp width back into pixels gives exactly the screen width, so the bar
        // spans edge to edge.
        head_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt()
        head_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07*screen_height).toFloat(), resources.displayMetrics).toInt()
        // addContentView adds the view on top of the layout from setContentView instead of
        // replacing it; views added later draw above earlier ones.
        this.addContentView(head_bg, head_params)

        var back_btn = ImageView(context)
        back_btn.setImageResource(com.renlebex.app.R.drawable.left_white_150)
        // onBackPressed is overridden with an empty body, so the system back key does not close
        // this screen; this button's finish() call leaves it.
        back_btn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?){

                finish()
            }
        })
        var back_btn_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        back_btn_params.gravity = Gravity.LEFT
        back_btn_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.01*screen_height).toFloat(), resources.displayMetrics).toInt()
        back_btn_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*screen_width).toFloat(), resources.displayMetrics).toInt()
        // The button is a square 0.06*screen_height on each side, which is 38.4 dp on a 640 dp
        // tall screen.
        back_btn_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06*screen_height).toFloat(), resources.displayMetrics).toInt()
        back_btn_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.06*screen_height).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(back_btn, back_btn_params)

        var title_desc = TextView(context)
        title_desc.text = decodeString("").intern()
        title_desc.setTextColor(Color.parseColor(decodeString("").intern()))
        title_desc.gravity = Gravity.CENTER
        // TextView.textSize is in sp, so 0.04*360 = 14.4 sp, and the user's font scale also
        // affects it.
        title_desc.textSize = (0.04* screen_width).toFloat()
        var title_desc_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        title_desc_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0*screen_height).toFloat(), resources.displayMetrics).toInt()
        // A 35% left margin plus a 30% width centres the title: 0.35 + 0.3/2 = 0.5 of the width.
        title_desc_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_desc_params.gravity = Gravity.LEFT
        title_desc_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.3*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_desc_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*screen_height).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(title_desc, title_desc_params)

        var feedback_desc = TextView(context)
        feedback_desc.text = decodeString("").intern()
        feedback_desc.setTextColor(Color.parseColor(decodeString("").intern()))
        feedback_desc.gravity = Gravity.CENTER
        feedback_desc.textSize = (0.04* screen_width).toFloat()
        var feedback_desc_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        feedback_desc_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0*screen_height).toFloat(), resources.displayMetrics).toInt()
        feedback_desc_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.7*screen_width).toFloat(), resources.displayMetrics).toInt()
        feedback_desc_params.gravity = Gravity.LEFT
        feedback_desc_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.3*screen_width).toFloat(), resources.displayMetrics).toInt()
        feedback_desc_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*screen_height).toFloat(), resources.displayMetrics).toInt()
        feedback_desc.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // A logged-in user opens SubFeedbackActiviy with code 10086; anyone else gets an
                // alert that leads to LoginActivity with code 10087. onActivityResult handles both
                // codes.
                if (CommUrlApi.isLogin(_this))
                {
                    var intent = Intent(_this, SubFeedbackActiviy::class.java)
                    _this.startActivityForResult(intent, 10086)
                }else{
                    // CommUrlApi calls the function object passed last, which starts LoginActivity
                    // for a result so the plan list can reload after login.
                    CommUrlApi.build_alert(_this, "提交反馈错误".intern(), "请登录后提交反馈".intern(), "去登录".intern( ), object : ()->Unit{
                        override fun invoke(){
                            var intent = Intent(_this, LoginActivity::class.java)
                            _this.startActivityForResult(intent, 10087)
                        }
                    })
                }
            }
        })

        var detail_head = TextView(context)
        detail_head.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        detail_head.setTextColor(Color.parseColor(decodeString("").intern()))
        detail_head.gravity = Gravity.CENTER
        detail_head.textSize = (0.055* screen_width).toFloat()
        var detail_head_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        detail_head_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12*screen_height).toFloat(), resources.displayMetrics).toInt()
        detail_head_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1*screen_width).toFloat(), resources.displayMetrics).toInt()
        detail_head_params.gravity = Gravity.LEFT
        detail_head_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.8*screen_width).toFloat(), resources.displayMetrics).toInt()
        detail_head_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.13*screen_height).toFloat(), resources.displayMetrics).toInt()
        var detail_head_shape = GradientDrawable()
        // The corner radius is 5% of the width, 18 dp on a 360 dp screen. It is converted to
        // pixels and truncated before being passed as a float.
        detail_head_shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*screen_width).toFloat(), resources.displayMetrics).toInt().toFloat())
        detail_head_shape.setColor(Color.parseColor(decodeString("").intern()))
        detail_head.background = detail_head_shape
        this.addContentView(detail_head, detail_head_params)

        var title_label = TextView(context)
        title_label.text = decodeString("").intern()
        title_label.setTextColor(Color.parseColor(decodeString("").intern()))
        title_label.gravity = Gravity.LEFT
        title_label.textSize = (0.04* screen_width).toFloat()
        var title_label_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        title_label_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.2*screen_height).toFloat(), resources.displayMetrics).toInt()
        title_label_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_label_params.gravity = Gravity.LEFT
        title_label_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_label_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*screen_height).toFloat(), resources.displayMetrics).toInt()

        var title_label2 = TextView(context)
        title_label2.text = decodeString("").intern()
        title_label2.setTextColor(Color.parseColor(decodeString("").intern()))
        title_label2.gravity = Gravity.LEFT
        title_label2.textSize = (0.04* screen_width).toFloat()
        var title_label2_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        title_label2_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5*screen_height).toFloat(), resources.displayMetrics).toInt()
        title_label2_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_label2_params.gravity = Gravity.LEFT
        title_label2_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_label2_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*screen_height).toFloat(), resources.displayMetrics).toInt()

        var card_item_icon = ImageView(context)
        card_item_icon.setBackgroundResource(com.renlebex.app.R.drawable.right_256)
        var card_item_icon_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The icon is 2.5% of the height tall and sits at 14.5%, which centres it on the 3.5%-tall
        // text row at 14%: 14 + (3.5 - 2.5) / 2 = 14.5. The second icon does the same for the row
        // at 19%.
        card_item_icon_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.145*screen_height).toFloat(), resources.displayMetrics).toInt()
        card_item_icon_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.15*screen_width).toFloat(), resources.displayMetrics).toInt()
        card_item_icon_params.gravity = Gravity.LEFT
        card_item_icon_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.025*screen_height).toFloat(), resources.displayMetrics).toInt()
        card_item_icon_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.025*screen_height).toFloat(), resources.displayMetrics).toInt()
        this.addContentView(card_item_icon, card_item_icon_params)

        var card_item_icon2 = ImageView(context)
        card_item_icon2.setBackgroundResource(com.renlebex.app.R.drawable.right_256)
        var card_item_icon2_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        card_item_icon2_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.195*screen_height).toFloat(), resources.displayMetrics).toInt()
        card_item_icon2_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.15*screen_width).toFloat(), resources.displayMetrics).toInt()
        card_item_icon2_params.gravity = Gravity.LEFT
        card_item_icon2_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.025*screen_height).toFloat(), resources.displayMetrics).toInt()
        card_item_icon2_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.025*screen_height).toFloat(), resources.displayMetrics).toInt()
        this.addContentView(card_item_icon2, card_item_icon2_params)

        var card_item_desc = TextView(context)
        card_item_desc.text = decodeString("").intern()
        card_item_desc.setTextColor(Color.parseColor(decodeString("").intern()))
        card_item_desc.gravity = Gravity.CENTER_VERTICAL
        // This text size follows the screen height, not the width: 0.015*640 = 9.6 sp.
        card_item_desc.textSize = (0.015* screen_height).toFloat()
        var card_item_desc_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        card_item_desc_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.14*screen_height).toFloat(), resources.displayMetrics).toInt()
        card_item_desc_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24*screen_width).toFloat(), resources.displayMetrics).toInt()
        card_item_desc_params.gravity = Gravity.LEFT
        card_item_desc_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.65*screen_width).toFloat(), resources.displayMetrics).toInt()
        card_item_desc_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.035*screen_height).toFloat(), resources.displayMetrics).toInt()
        this.addContentView(card_item_desc, card_item_desc_params)

        var card_item_desc2 = TextView(context)
        card_item_desc2.text = decodeString("").intern()
        card_item_desc2.setTextColor(Color.parseColor(decodeString("").intern()))
        card_item_desc2.gravity = Gravity.CENTER_VERTICAL
        card_item_desc2.textSize = (0.015* screen_height).toFloat()
        var card_item_desc2_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        card_item_desc2_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.19*screen_height).toFloat(), resources.displayMetrics).toInt()
        card_item_desc2_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24*screen_width).toFloat(), resources.displayMetrics).toInt()
        card_item_desc2_params.gravity = Gravity.LEFT
        card_item_desc2_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.65*screen_width).toFloat(), resources.displayMetrics).toInt()
        card_item_desc2_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.035*screen_height).toFloat(), resources.displayMetrics).toInt()
        this.addContentView(card_item_desc2, card_item_desc2_params)

        buyVipBtn = TextView(context)
        buyVipBtn.text = decodeString("").intern()
        buyVipBtn.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        buyVipBtn.setTextColor(Color.parseColor(decodeString("").intern()))
        buyVipBtn.gravity = Gravity.CENTER
        buyVipBtn.textSize = (0.055* screen_width).toFloat()
        var buyVipBtn_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The top margin of 71.5% of the height puts the button below the header, card and grid
        // regions computed from the same screen fractions.
        buyVipBtn_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.715*screen_height).toFloat(), resources.displayMetrics).toInt()
        buyVipBtn_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*screen_width).toFloat(), resources.displayMetrics).toInt()
        buyVipBtn_params.gravity = Gravity.LEFT
        buyVipBtn_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9*screen_width).toFloat(), resources.displayMetrics).toInt()
        buyVipBtn_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.07*screen_height).toFloat(), resources.displayMetrics).toInt()
        var buyVipBtn_shape = GradientDrawable()
        // A corner radius of half the button height (0.035 against 0.07) gives fully rounded ends.
        buyVipBtn_shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.035*screen_height).toFloat(), resources.displayMetrics).toInt().toFloat())
        buyVipBtn_shape.setColor(Color.parseColor(decodeString("").intern()))
        buyVipBtn.background = buyVipBtn_shape
        buyVipBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?){
                Log.e(decodeListenerString("").intern(), decodeListenerString("").intern())
                doPay()
            }

            // Decodes the obfuscated string literals used by this listener
            private fun decodeListenerString(s: String): String {
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    // Each character is changed by its position mod 4: XOR with one of three
                    // constants at positions 0 to 2, and bitwise NOT at position 3. toChar() keeps
                    // only the low 16 bits, so only the low half of each constant affects the
                    // output.
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x38219).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x582dab82).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0x52cf83c3).toChar())
                        else -> builder.append(cs[i].toInt().inv().toChar())
                    }
                }
                return builder.toString()
            }
        })

        var title_label3 = TextView(context)
        title_label3.text = decodeString("").intern()
        title_label3.setTextColor(Color.parseColor(decodeString("").intern()))
        title_label3.gravity = Gravity.CENTER_HORIZONTAL
        title_label3.textSize = (0.04* screen_width).toFloat()
        var title_label3_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The top margin mixes width and height so the label sits just under the grid, whose
        // height is 0.86*width. With a grid top of 0.29*640 = 185.6 dp and a height of 309.6 dp,
        // the grid ends at 495.2 dp. The label starts at 309.6 + 192 = 501.6 dp, which is 0.01 of
        // the height lower.
        title_label3_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.86*screen_width + 0.3*screen_height).toFloat(), resources.displayMetrics).toInt()
        title_label3_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.25*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_label3_params.gravity = Gravity.LEFT
        title_label3_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.5*screen_width).toFloat(), resources.displayMetrics).toInt()
        title_label3_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.08*screen_width).toFloat(), resources.displayMetrics).toInt()
        this.addContentView(title_label3, title_label3_params)

        // The introduction comes from CommUrlApi's stored values, not this class's getLocalKV, and
        // is rendered as HTML below.
        var introduction = CommUrlApi.getLocalKV(context, decodeString("").intern())

        var service_introduction = TextView(context)
        service_introduction.text = introduction
        service_introduction.setTextColor(Color.parseColor(decodeString("").intern()))
        service_introduction.textSize = (0.018* screen_height).toFloat()
        service_introduction.setSingleLine(false)
        service_introduction.gravity = Gravity.LEFT

        // The first argument of setLineSpacing is extra spacing in raw pixels, not dp, so 0.01*640
        // adds 6.4 px per line.
        service_introduction.setLineSpacing((0.01*screen_height).toFloat(), 1.toFloat())
        var service_introduction_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // This sits 0.05 of the height below title_label3's top, following the same
        // grid-height-plus-fraction pattern.
        service_introduction_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.35*screen_height + 0.86*screen_width).toFloat(), resources.displayMetrics).toInt()
        service_introduction_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.05*screen_width).toFloat(), resources.displayMetrics).toInt()
        service_introduction_params.gravity = Gravity.LEFT
        service_introduction_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.9*screen_width).toFloat(), resources.displayMetrics).toInt()
        service_introduction_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.12*screen_height).toFloat(), resources.displayMetrics).toInt()

        // Html.fromHtml(String, Int) exists only from API 24 (N); older devices use the
        // one-argument form. Either way, this replaces the plain text set earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            service_introduction.text = Html.fromHtml(introduction, (Html.FROM_HTML_MODE_COMPACT))
        } else {
            service_introduction.text = Html.fromHtml(introduction)
        }
        this.addContentView(service_introduction, service_introduction_params)
    }

    /**
     * Creates the plan grid: one column stretched to the full width, with 5 px gaps between cells.
     */
    fun list_layout(){
        var screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        vipGridView = GridView(this)
        vipGridView.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        vipGridView.setColumnWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt())
        vipGridView.setNumColumns(1)
        vipGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH)
        vipGridView.setHorizontalSpacing(5)
        vipGridView.setVerticalSpacing(5)
        var glist_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // The grid's top is tied to the height but its own height to the width, for example
        // 0.86*360 = 309.6 dp. On tall or wide screens its relation to the header and buy button
        // therefore shifts.
        glist_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.29*screen_height).toFloat(), resources.displayMetrics).toInt()
        glist_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screen_width, resources.displayMetrics).toInt()
        glist_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.86*screen_width).toFloat(), resources.displayMetrics).toInt()

        addContentView(vipGridView, glist_params)
        // A tap both records the row and calls doPay at once, so choosing a row starts the
        // purchase flow without a separate confirm step.
        vipGridView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectItem(position)
            }
        })
    }

    /**
     * Builds the loading overlay hidden (GONE). Because it is clickable, while visible it takes
     * the touches meant for the views beneath it.
     */
    fun loading_layout(){
        var screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        var screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        var context = this

        loading_node_bg = FrameLayout(context)
        // Alpha 160 of 255 gives about 63% opaque black.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0,0,0))
        loading_node_bg.visibility = FrameLayout.GONE
        loading_node_bg.isClickable = true
        var loading_node_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        loading_node_bg_params.gravity = Gravity.CENTER
        this.addContentView(loading_node_bg, loading_node_bg_params)

        var loading_node = FrameLayout(context)
        loading_node.setBackgroundColor(Color.argb(160, 0,0,0))
        loading_node.isClickable = true
        loading_node.visibility = FrameLayout.VISIBLE
        var loading_node_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        loading_node_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        // The box is a square 0.24 of the width on each side, centred on the screen: 86.4 dp on a
        // 360 dp screen.
        loading_node_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24*screen_width).toFloat(), resources.displayMetrics).toInt()
        loading_node_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.24*screen_width).toFloat(), resources.displayMetrics).toInt()
        loading_node_params.gravity = Gravity.CENTER
        var loading_node_shape = GradientDrawable()
        loading_node_shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.02*screen_width).toFloat(), resources.displayMetrics).toInt().toFloat())
        loading_node_shape.setColor(Color.parseColor(decodeString("").intern()))
        loading_node.background = loading_node_shape
        loading_node_bg.addView(loading_node, loading_node_params)

        var loading_icon = ImageView(context)

        loading_icon.setBackgroundResource(com.renlebex.app.R.drawable.loading_80)
        var loading_icon_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        loading_icon_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0*screen_height).toFloat(), resources.displayMetrics).toInt()
        loading_icon_params.gravity = Gravity.CENTER
        loading_icon_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1*screen_width).toFloat(), resources.displayMetrics).toInt()
        loading_icon_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1*screen_width).toFloat(), resources.displayMetrics).toInt()


        // Rotates about the icon's own centre (pivot 0.5, 0.5), 500 ms per full turn, repeating
        // without end. setFillAfter keeps the final transform.
        var animation = RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        animation.setDuration(500)
        animation.setRepeatCount(RotateAnimation.INFINITE)
        animation.setFillAfter(true)
        loading_icon.startAnimation(animation)

        loading_node.addView(loading_icon, loading_icon_params)

        var loading_desc = TextView(context)
        loading_desc.text = decodeString("").intern()
        loading_desc.setTextColor(Color.rgb(255,255,255))
        loading_desc.textSize = (0.015* screen_height).toFloat()
        loading_desc.gravity = Gravity.CENTER
        var loading_desc_params= FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // With CENTER gravity, FrameLayout moves the child down by its top margin from the centred
        // spot. This puts the label 0.095*width below centre, under the icon, which reaches only
        // 0.05*width below centre.
        loading_desc_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.095*screen_width).toFloat(), resources.displayMetrics).toInt()

        loading_desc_params.gravity = Gravity.CENTER

        loading_desc_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.25*screen_width).toFloat(), resources.displayMetrics).toInt()
        loading_desc_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0.1*screen_width).toFloat(), resources.displayMetrics).toInt()
        loading_node.addView(loading_desc, loading_desc_params)
    }

    /**
     * Branches only on requestCode and never checks resultCode. Code 10086 is used both by the
     * feedback screen and by the URLs doPay opens, so this branch runs after either one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == 10086)
        {
            CommUrlApi.build_alert2(
                this,
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern(),
                {

                },
                {
                    // Refreshes user info in the background and then finishes at once; finish does
                    // not wait for InfoTask to complete.
                    CommUrlApi.InfoTask().execute(this)
                    finish()
                }
            )
        }else if (requestCode == 10087) {
            // Shows the overlay before reloading so that ListTask.onPostExecute's hideLoading
            // matches it.
            showLoading()
            ListTask().execute(this)
        }
    }

    /**
     * This touches views, so it must run on the main thread.
     */
    fun showLoading(){
        loading = 1
        loading_node_bg.setVisibility(View.VISIBLE);
        Log.e(decodeString("").intern(), decodeString("").intern())
    }

    /**
     * ListTask calls this from onPostExecute, which runs on the main thread.
     */
    fun hideLoading(){
        loading = 0
        loading_node_bg.setVisibility(View.GONE);
        Log.e(decodeString("").intern(), decodeString("").intern())
    }

    /**
     * Stores the tapped grid position and goes straight to doPay with it.
     */
    fun selectItem(position: Int)
    {
        selectIndex = position
        doPay()
    }

    /**
     * Builds a query fragment from two capability flags, then takes one of three paths. Logged-out
     * users get an alert that leads to login (10087). A plan with a non-empty enable_desc shows
     * that text, and its action opens the plan URL only when enable is 1. Any other plan opens its
     * URL at once through openWebUrl. The URL-opening calls pass code 10086.
     */
    fun doPay(){
        Log.e(decodeString("").intern(), decodeString("").intern())

        // If itemList is still empty, for example before ListTask finishes, this throws
        // IndexOutOfBoundsException.
        var item = itemList[selectIndex]

        // Each flag becomes the string "1" or "0" from canOpenUrl, and the two are joined into
        // params below.
        var canvip = (if (CommUrlApi.canOpenUrl(this, decodeString("").intern())) 1 else 0).toString()

        var canwx = (if (CommUrlApi.canOpenUrl(this, decodeString("").intern())) 1 else 0).toString()

        var params = decodeString("").intern() + canvip + decodeString("").intern() + canwx

        if (!CommUrlApi.isLogin(this)){
            CommUrlApi.build_alert2(
                this,
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern(),
                {},
                {
                    var intent = Intent(this, LoginActivity::class.java)
                    startActivityForResult(intent, 10087)
                });

        }else if(item.enable_desc != ""){
            CommUrlApi.build_alert(
                this,
                decodeString("").intern(),
                item.enable_desc,
                decodeString("").intern()
            ,{

                    // When enable is not 1, the alert's action opens nothing.
                    if (item.enable == 1){
                        CommUrlApi.openCustomUrlnew(this, CommUrlApi.build_url(this, item.apiurl , params), 10086)
                    }
                }
            );
        }else{
            // build_url is called here and again on the next line with the same arguments.
            Log.e(decodeString("").intern(), CommUrlApi.build_url(this, item.apiurl , params))
            CommUrlApi.openWebUrl(this, decodeString("").intern() , CommUrlApi.build_url(this, item.apiurl , params), 10086)
        }
    }

    /**
     * The order matters. The views must exist before ListTask's callbacks touch them, and
     * loading_layout must run before showLoading.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(com.renlebex.app.R.layout.activity_vip)

        head_layout()
        list_layout()
        loading_layout()
        // Starts with an empty list, which ListTask replaces when the plans load.
        itemList = ArrayList(0)

        // This catches only exceptions thrown synchronously by execute; failures inside
        // doInBackground are not caught here.
        try{
            showLoading()
            ListTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * A nested class, not an inner one, so it holds no implicit activity reference. It receives
     * the activity as the first execute argument and casts it. Executing it with any other Context
     * throws ClassCastException in doInBackground.
     */
    class ListTask: AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: VipActivity


        override fun onPreExecute() {
        }

        /**
         * Uses ListTask's own companion decodeString, not the activity's, to name the preferences
         * file.
         */
        fun setLocalKV(context: Context, key: String, value: String) {
            val sharedPreferences = context.getSharedPreferences(decodeString("").intern(), Activity.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString(key, value)
            editor.commit()
        }

        fun getLocalKV(context: Context, key: String): String {
            val sharedPreferences = context.getSharedPreferences(decodeString("").intern(), Activity.MODE_PRIVATE)
            return sharedPreferences.getString(key, "") ?: ""
        }

        /**
         * Set by getVipList for each response that parses; it is lateinit because no value exists
         * until then.
         */
        lateinit var jsonObj: JSONObject
        /**
         * Runs on the background thread. It reads an action value from CommUrlApi storage and
         * returns "" at once when that is empty, without calling getAction. Otherwise it fetches
         * JSON text, returns "" on a parse failure, and turns the array under one key into VipItem
         * objects. It then stores the list, the selection and a new adapter on the activity. Any
         * other path leaves vipAdapter unset.
         */
        fun getVipList(context: Context):String {
            var action_str = CommUrlApi.getLocalKV(context, decodeString("").intern())

            Log.e(decodeString("").intern(), decodeString("").intern() +action_str)
            if (action_str == "") return "";

            val itemList = ArrayList<VipItem>(0);

            var json_str = CommUrlApi.getAction(context, action_str)
            if (json_str.length>0){
                try{
                    jsonObj = JSONObject(json_str);
                }catch (e: JSONException){
                    e.printStackTrace()
                    return ""
                }


                if (jsonObj.has(decodeString("").intern())){
                    if( jsonObj.get(decodeString("").intern()).toString() != ""){

                        // The cast throws ClassCastException if the value under this key is not a
                        // JSON array.
                        var list = jsonObj.get(decodeString("").intern()) as JSONArray;
                        var i = 0;
                        var length = list.length();
                        while (i < (length)){
                            var item_obj = list.get(i) as JSONObject
                            var item = VipItem()
                            item.typeindex = 0
                            if (item_obj.has(decodeString("").intern()))
                                // parseInt on the value's text throws NumberFormatException for
                                // anything that is not an integer, such as "1.5" or an empty
                                // string.
                                item.id = Integer.parseInt(item_obj.get(decodeString("").intern()).toString())

                            if (item_obj.has(decodeString("").intern()))
                                item.apiurl = item_obj.get(decodeString("").intern()).toString()

                            if (item_obj.has(decodeString("").intern()))
                                item.enable = Integer.parseInt(item_obj.get(decodeString("").intern()).toString())

                            if (item_obj.has(decodeString("").intern()))
                                item.enable_desc = item_obj.get(decodeString("").intern()).toString()

                            if (item_obj.has(decodeString("").intern()))
                                item.level = Integer.parseInt(item_obj.get(decodeString("").intern()).toString())

                            // This is read with get and no has check, so an element without the
                            // nested object throws JSONException, which is not caught here.
                            var item_data = item_obj.get(decodeString("").intern()) as JSONObject

                            if (item_data.has(decodeString("").intern()))
                                item.name = item_data.get(decodeString("").intern()).toString()

                            if (item_data.has(decodeString("").intern()))
                                item.isprom = Integer.parseInt(item_data.get(decodeString("").intern()).toString());

                            if (item_data.has(decodeString("").intern())){
                                item.insale = Integer.parseInt(item_data.get(decodeString("").intern()).toString())
                            }

                            if (item_data.has(decodeString("").intern()))
                                // Both insale_left and sale_time are scaled by 100 on parse; for
                                // example, 36 becomes 3600.
                                item.insale_left = Integer.parseInt(item_data.get(decodeString("").intern()).toString()) * 100

                            if (item_data.has(decodeString("").intern()))
                                item.sale_time = Integer.parseInt(item_data.get(decodeString("").intern()).toString()) * 100

                            if (item_data.has(decodeString("").intern()))
                                item.sale_price = Integer.parseInt(item_data.get(decodeString("").intern()).toString())

                            if (item_data.has(decodeString("").intern()))
                                item.old_price = Integer.parseInt(item_data.get(decodeString("").intern()).toString())

                            if (item_data.has(decodeString("").intern()))
                                item.mid_desc = item_data.get(decodeString("").intern()).toString()

                            if (item_data.has(decodeString("").intern()))
                                item.right_desc = item_data.get(decodeString("").intern()).toString()

                            // A later match overwrites an earlier one, so the last item with
                            // insale equal to 1 wins. If none match, selectIndex keeps its
                            // previous value.
                            if(item.insale == 1){
                                _this.selectIndex = i;
                            }
                            itemList.add(item)
                            i++
                        }
                        // The adapter is created here, off the main thread, but onPostExecute
                        // binds it to the grid. A second load, such as after login, replaces both
                        // the list and the adapter.
                        _this.vipAdapter = VipAdapter(_this, com.renlebex.app.R.layout.grid_item, itemList)
                        _this.itemList = itemList
                        _this.vipAdapter.setDefaultIndex(_this.selectIndex)
                    }
                }


            }
            // Returns the raw response text even when no list was found; onPostExecute uses it
            // only in a log line.
            return json_str
        }


        /**
         * Saves the activity for use in getVipList and onPostExecute, then does the blocking fetch
         * and parse here.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as VipActivity
            return getVipList(context)
        }

        /**
         * Runs on the main thread. When no adapter was ever assigned, it only hides the overlay;
         * otherwise it binds the adapter, refreshes the grid, and then hides the overlay.
         */
        override fun onPostExecute(result: String) {
            Log.e(decodeString("").intern(), decodeString("").intern()+ _this.selectIndex)

            // hideLoading returns Unit, so `return _this.hideLoading()` simply hides the overlay
            // and leaves the method.
            if (!_this::vipAdapter.isInitialized) return _this.hideLoading()
            _this.vipGridView.setAdapter(_this.vipAdapter);
            _this.vipAdapter.notifyDataSetChanged()


            _this.hideLoading()
        }

        companion object {
            // Decodes the obfuscated string literals used by this task
            private fun decodeString(s: String): String {
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    // This follows the same position-mod-4 scheme as the listener's helper, with
                    // its own three XOR constants; toChar() keeps only the low 16 bits of each
                    // constant.
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x3bc56).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x58479106).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0xe5ef417).toChar())
                        else -> builder.append(cs[i].toInt().inv().toChar())
                    }
                }
                return builder.toString()
            }
        }
    }

    /**
     * Because super is not called, the system back key does nothing on this screen.
     */
    override fun onBackPressed() {

    }

    companion object {
        // Decodes the obfuscated string literals used by this activity
        private fun decodeString(s: String): String {
            val builder = StringBuilder()
            val cs = s.toCharArray()
            for (i in cs.indices) {
                // This uses the same position-mod-4 scheme with this companion's own constants:
                // XOR at positions 0 to 2, bitwise NOT at position 3, and each result truncated to
                // 16 bits by toChar().
                when (i % 4) {
                    0 -> builder.append((cs[i].toInt() xor 0x62ab3).toChar())
                    1 -> builder.append((cs[i].toInt() xor 0x5b78ca3c).toChar())
                    2 -> builder.append((cs[i].toInt() xor 0x43f3a30c).toChar())
                    else -> builder.append(cs[i].toInt().inv().toChar())
                }
            }
            return builder.toString()
        }
    }
}
