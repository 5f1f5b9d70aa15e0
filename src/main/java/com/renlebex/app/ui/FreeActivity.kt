/*
 * Builds a screen in code that lists purchasable items, lets the user pick one and submits the
 * pick through CommUrlApi. onCreate sets a base layout and then stacks views on it with
 * head_layout, list_layout and loading_layout. It shows the loading overlay and runs ListTask,
 * which fetches and parses the item list in the background, then installs a FreeAdapter and
 * preselects an item. Grid taps go to selectItem, which restyles rows and updates selectIndex. The
 * buy button goes to doAction, which either routes through login (request 10087 reloads the list)
 * or runs ExchangeTask on the selected item's apiurl. itemList, selectIndex and vipAdapter are
 * shared between the activity and both tasks.
 */
package com.renlebex.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Reverses the XOR masking applied to string literals.
private fun xorDecode(s: String, key0: Int, key1: Int, key2: Int): String {
    // Each character is XORed with one of three keys chosen by its index modulo 4, and every
    // fourth character is bit-inverted instead. For example, index 5 uses key1 and index 7 is
    // inverted. The method is its own inverse per position.
    val builder = StringBuilder()
    val cs = s.toCharArray()
    for (i in cs.indices) {
        when (i % 4) {
            // toChar keeps only the low 16 bits of the Int, so key bits above bit 15 never reach
            // the result.
            0 -> builder.append((cs[i].code xor key0).toChar())
            1 -> builder.append((cs[i].code xor key1).toChar())
            2 -> builder.append((cs[i].code xor key2).toChar())
            else -> builder.append(cs[i].code.inv().toChar())
        }
    }
    return builder.toString()
}

// Reverses the per-byte XOR masking applied to resource ids.
private fun xorDecodeInt(i: Int, key: Int): Int {
    // The id is split into four bytes, least significant first, so that each byte can be masked on
    // its own.
    val bytes = IntArray(4)
    bytes[3] = i shr 24 and 0xff
    bytes[2] = i shr 16 and 0xff
    bytes[1] = i shr 8 and 0xff
    bytes[0] = i and 0xff
    for (j in bytes.indices) {
        // The whole Int key is XORed in here, but the 0xff masks below drop everything except its
        // low byte. For example, key 0xc64a737d acts as 0x7d on every byte.
        bytes[j] = bytes[j] xor key
    }
    // Reassembles the bytes in their original order, so the call is its own inverse for the same
    // key.
    return (bytes[0] and 0xff) or ((bytes[1] and 0xff) shl 8) or
            ((bytes[2] and 0xff) shl 16) or ((bytes[3] and 0xff) shl 24)
}

/**
 * All views are built and sized in code. Every dimension is a fraction of the screen's width or
 * height in dp, converted back to pixels with applyDimension.
 */
class FreeActivity : BaseActivity() {
    /**
     * A reference to the activity itself, exposed so that code outside the class can reach it.
     */
    var _this: FreeActivity = this
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Index into itemList of the highlighted row. ListTask sets it from the background thread, and
     * selectItem and doAction read it on the main thread.
     */
    private var selectIndex: Int = 0
    /**
     * Set to 1 by showLoading and back to 0 by hideLoading.
     */
    private var loading: Int = 0
    private lateinit var vipGridView: GridView
    lateinit var vipAdapter: FreeAdapter
    /**
     * Starts empty in onCreate. ListTask replaces it with the parsed list, so any index used with
     * it must be below the size of the latest list.
     */
    private lateinit var itemList: ArrayList<FreeItem>
    private lateinit var buyVipBtn: TextView

    /**
     * Reads a string from a private preferences file. The empty-string default stands in when the
     * key is absent.
     */
    fun getLocalKV(context: Context, key: String): String {
        val sp: SharedPreferences =
            context.getSharedPreferences(decode(""), MODE_PRIVATE)
        return sp.getString(key, "")!!
    }

    /**
     * commit writes synchronously on the calling thread and its boolean result is ignored.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sp: SharedPreferences =
            context.getSharedPreferences(decode(""), MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun head_layout() {
        // Screen size is turned into dp. For example, 1080×2340 px at density 3 gives width 360
        // and height 780, which the code below scales and turns back into pixels.
        val density = resources.displayMetrics.density;
        val width = resources.displayMetrics.widthPixels / density;
        val height = resources.displayMetrics.heightPixels / density;
        var px = 0
        val mContext: Context = this
        head_bg = FrameLayout(mContext)
        head_bg.setBackgroundColor(Color.parseColor(decode("")))
        val head_bg_lp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        head_bg_lp.gravity = Gravity.LEFT
        // A full-width header. Its height is 7% of the screen: 0.07×780 = 54.6 dp, which is 163 px
        // at density 3 after toInt truncation.
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            width, resources.getDisplayMetrics()
        ).toInt()
        head_bg_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (height * 0.07).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        head_bg_lp.height = px
        addContentView(head_bg, head_bg_lp)

        val goback: ImageView = ImageView(mContext)
        // The back image is a square 6% of screen height, inset 1% from the top and 2% from the
        // left. Tapping it finishes the activity, and it is the only exit because onBackPressed is
        // empty.
        goback.setImageResource(decodeId(41254152))
        goback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        val goback_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        goback_lp.gravity = Gravity.LEFT
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.01).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        goback_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        goback_lp.leftMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.06).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        goback_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.06).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        goback_lp.height = px
        head_bg.addView(goback, goback_lp)

        val lab_vip: TextView = TextView(mContext)
        lab_vip.setText(decode(""))
        lab_vip.setTextColor(Color.parseColor(decode("")))
        lab_vip.setGravity(Gravity.CENTER)
        // setTextSize with a float is in sp. A 360 dp wide screen gives 14.4 sp.
        lab_vip.setTextSize((width * 0.04).toFloat())
        val lab_vip_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        // This title spans the middle half of the header, from 25% to 75% of the width.
        lab_vip_lp.leftMargin = px
        lab_vip_lp.gravity = Gravity.LEFT
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.5).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.08).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_lp.height = px
        head_bg.addView(lab_vip, lab_vip_lp)

        val lab_use_clear: TextView = TextView(mContext)
        lab_use_clear.setText(decode(""))
        lab_use_clear.setTextColor(Color.parseColor(decode("")))
        lab_use_clear.setGravity(Gravity.CENTER)
        lab_use_clear.setTextSize((width * 0.04).toFloat())
        val lab_use_clear_lp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_use_clear_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.75).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        // This label fills the right quarter of the header, from 75% to 100% of the width, and
        // opens ShareActivity when tapped.
        lab_use_clear_lp.leftMargin = px
        lab_use_clear_lp.gravity = Gravity.LEFT
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_use_clear_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.08).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_use_clear_lp.height = px
        lab_use_clear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@FreeActivity, ShareActivity::class.java)
                startActivity(intent)
            }
        })
        head_bg.addView(lab_use_clear, lab_use_clear_lp)

        // The cached value is read before the label is built and inserted between two decoded
        // fragments. An absent key contributes an empty string.
        val cache = CommUrlApi.getLocalKV(this, decode(""))

        val lab_current_version: TextView = TextView(mContext)
        lab_current_version.setText(decode("") + cache + decode(""))
        lab_current_version.setTextColor(Color.parseColor(decode("")))
        lab_current_version.setGravity(Gravity.CENTER)
        lab_current_version.setTextSize((width * 0.04).toFloat())
        val lab_current_version_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.05).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_current_version_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_current_version_lp.leftMargin = px
        lab_current_version_lp.gravity = Gravity.LEFT
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics()
        ).toInt()
        lab_current_version_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.08).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_current_version_lp.height = px
        // Added to the content root rather than head_bg, so its top margin is measured from the
        // screen top, not the header.
        addContentView(lab_current_version, lab_current_version_lp)

        buyVipBtn = TextView(mContext)
        buyVipBtn.setText(decode(""))
        // The GradientDrawable set further down replaces this plain background colour.
        buyVipBtn.setBackgroundColor(Color.parseColor(decode("")))
        buyVipBtn.setTextColor(Color.parseColor(decode("")))
        buyVipBtn.setGravity(Gravity.CENTER)
        buyVipBtn.setTextSize((width * 0.055).toFloat())
        val buyVipBtn_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The grid below starts at 13% of height and is 0.75×width tall, so this places the button
        // 5% of height under the grid's bottom edge.
        val buyVipBtn_top: Float = (height * 0.18 + width * 0.75).toFloat()
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, buyVipBtn_top, resources.getDisplayMetrics()
        ).toInt()
        buyVipBtn_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        buyVipBtn_lp.leftMargin = px
        buyVipBtn_lp.gravity = Gravity.LEFT
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.8).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        buyVipBtn_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.06).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        buyVipBtn_lp.height = px
        val buyVipBtn_Drawable: GradientDrawable = GradientDrawable()
        // The corner radius (3.5% of height) is more than half the button's 6% height, so both
        // ends are fully rounded.
        buyVipBtn_Drawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.035).toFloat(), resources.getDisplayMetrics()
        ).toInt().toFloat()
        buyVipBtn_Drawable.setColor(Color.parseColor(decode("")))
        buyVipBtn.setBackground(buyVipBtn_Drawable)
        buyVipBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // clickDecode is a member of this anonymous listener and uses its own key set,
                // separate from the activity's decode.
                Log.e(clickDecode(""), clickDecode(""))
                doAction()
            }

            private fun clickDecode(s: String): String =
                xorDecode(s, 0x38b71, 0x58387dc7, 0xd987bc00.toInt())
        })
        addContentView(buyVipBtn, buyVipBtn_lp)

        val lab_vip_desc: TextView = TextView(mContext)
        lab_vip_desc.setText(decode(""))
        lab_vip_desc.setTextColor(Color.parseColor(decode("")))
        lab_vip_desc.setGravity(Gravity.CENTER_HORIZONTAL)
        lab_vip_desc.setTextSize((width * 0.04).toFloat())
        val lab_vip_desc_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Sits 8% of height below the grid, which puts it 3% below the button.
        val lab_vip_desc_top: Float = (height * 0.26 + width * 0.75).toFloat()
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, lab_vip_desc_top, resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_lp.leftMargin = px
        lab_vip_desc_lp.gravity = Gravity.LEFT
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.06).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_lp.height = px
        addContentView(lab_vip_desc, lab_vip_desc_lp)

        // This body text comes from the same local store as the version text and is shown as HTML.
        val vip_desc_content = CommUrlApi.getLocalKV(mContext, decode(""))

        val lab_vip_desc_content: TextView = TextView(mContext)
        lab_vip_desc_content.setText(vip_desc_content)
        lab_vip_desc_content.setTextColor(Color.parseColor(decode("")))
        // Text size and line spacing follow screen height rather than width, unlike the other
        // labels.
        lab_vip_desc_content.setTextSize((height * 0.018).toFloat())
        lab_vip_desc_content.setSingleLine(false)
        lab_vip_desc_content.setGravity(Gravity.LEFT)
        lab_vip_desc_content.setLineSpacing((height * 0.01).toFloat(), 1.0f)
        val lab_vip_desc_content_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        val lab_vip_desc_content_top: Float = (height * 0.3 + width * 0.75).toFloat()
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, lab_vip_desc_content_top, resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_content_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.05).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_content_lp.leftMargin = px
        lab_vip_desc_content_lp.gravity = Gravity.LEFT
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.9).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_content_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.12).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        lab_vip_desc_content_lp.height = px
        // The flagged fromHtml overload exists from API 24 (N). Older releases use the
        // single-argument form. Both replace the plain text set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lab_vip_desc_content.setText(
                Html.fromHtml(
                    vip_desc_content,
                    Html.FROM_HTML_MODE_COMPACT
                )
            )
        } else {
            lab_vip_desc_content.setText(Html.fromHtml(vip_desc_content))
        }
        addContentView(lab_vip_desc_content, lab_vip_desc_content_lp)
        // Tapping the description opens the same ShareActivity as the header's right-hand label.
        lab_vip_desc_content.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@FreeActivity, ShareActivity::class.java)
                startActivity(intent)
            }
        })
    }

    fun list_layout() {
        val density = resources.displayMetrics.density
        val width = resources.displayMetrics.widthPixels / density
        val height = resources.displayMetrics.heightPixels / density
        var px = 0
        vipGridView = GridView(this)
        vipGridView.setBackgroundColor(Color.parseColor(decode("")))
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, width, resources.getDisplayMetrics()
        ).toInt()
        // One column as wide as the screen, so the grid behaves as a vertical list. The spacing
        // values below are raw pixels, not dp.
        vipGridView.setColumnWidth(px) // 设置列表项宽
        vipGridView.setNumColumns(1) // 设置列数量
        vipGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH) // 自动拉伸
        vipGridView.setHorizontalSpacing(5)
        vipGridView.setVerticalSpacing(5) // 设置列表项垂直间隔

        val vipGridView_lp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (height * 0.13).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        vipGridView_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.75).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        // Only the height is fixed, at 0.75×width. The width stays MATCH_PARENT from the
        // constructor.
        vipGridView_lp.height = px
        addContentView(vipGridView, vipGridView_lp)

        //选择vip
        vipGridView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Runs the same selection path that ListTask uses for its default pick.
                selectItem(position)
            }
        })
    }

    fun loading_layout() {
        val density = resources.displayMetrics.density
        val width = resources.displayMetrics.widthPixels / density
        val height = resources.displayMetrics.heightPixels / density
        var px = 0

        val mContext: Context = this
        // The overlay covers the whole content area and starts GONE. Because it is clickable,
        // while visible it takes touches that would otherwise reach the views beneath it.
        loading_node_bg = FrameLayout(mContext)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)
        val FL_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        FL_lp.gravity = Gravity.CENTER
        // It is added last among the content views, which keeps it drawn above the header, the
        // grid and the button.
        addContentView(loading_node_bg, FL_lp)

        val loading_node = FrameLayout(mContext)
        loading_node.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node.setClickable(true)
        loading_node.setVisibility(View.VISIBLE)
        val loading_node_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0F, resources.getDisplayMetrics()
        ).toInt()
        loading_node_lp.topMargin = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.24).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        // The inner box is a centred square 24% of the screen width on each side, with corners
        // rounded by 2% of the width.
        loading_node_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.24).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        loading_node_lp.height = px
        loading_node_lp.gravity = Gravity.CENTER
        val loading_node_Drawable: GradientDrawable = GradientDrawable()
        loading_node_Drawable.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(), resources.getDisplayMetrics()
        ).toInt().toFloat()
        loading_node_Drawable.setColor(Color.parseColor(decode("")))
        loading_node.setBackground(loading_node_Drawable)
        loading_node_bg.addView(loading_node, loading_node_lp)

        val loading_icon = ImageView(mContext)
        loading_icon.setBackgroundResource(decodeId(41254002))
        val loading_icon_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0F, resources.getDisplayMetrics()
        ).toInt()
        loading_icon_lp.topMargin = px
        loading_icon_lp.gravity = Gravity.CENTER
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        loading_icon_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        loading_icon_lp.height = px
        // Spins the icon about its own centre once every 500 ms, forever. The animation starts
        // here even while the overlay is hidden.
        val mAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        mAnimation.setDuration(500)
        mAnimation.setRepeatCount(Animation.INFINITE)
        mAnimation.setFillAfter(true)
        loading_icon.startAnimation(mAnimation)
        loading_node.addView(loading_icon, loading_icon_lp)

        val loading_desc = TextView(mContext)
        loading_desc.setText(decode(""))
        loading_desc.setTextColor(Color.rgb(255, 255, 255))
        loading_desc.setTextSize((height * 0.015).toFloat())
        loading_desc.setGravity(Gravity.CENTER)
        val loading_desc_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.095).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        // The caption's top margin is 9.5% of the width, which places it just below the 10% icon
        // inside the same centred box.
        loading_desc_lp.topMargin = px
        loading_desc_lp.gravity = Gravity.CENTER
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        loading_desc_lp.width = px
        px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), resources.getDisplayMetrics()
        ).toInt()
        loading_desc_lp.height = px
        loading_node.addView(loading_desc, loading_desc_lp)
    }

    /**
     * Loads the item list off the main thread and fills the activity's adapter. The activity is
     * passed in as the Context and cast back in doInBackground, so only a FreeActivity may start
     * it.
     */
    class ListTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: FreeActivity
        lateinit var jsonObj: JSONObject

        /**
         * This helper and getLocalKV below use a preferences file named through listDecode.
         * getVipList reads through CommUrlApi.getLocalKV instead.
         */
        fun setLocalKV(context: Context, key: String, value: String) {
            val sp: SharedPreferences =
                context.getSharedPreferences(listDecode(""), Context.MODE_PRIVATE)
            val editor = sp.edit()
            editor.putString(key, value)
            editor.commit()
        }

        fun getLocalKV(context: Context, key: String): String {
            val sp: SharedPreferences =
                context.getSharedPreferences(listDecode(""), Context.MODE_PRIVATE)
            return sp.getString(key, "")!!
        }

        /**
         * Runs on the background thread. It reads a cached request value and returns "" at once if
         * it is empty, which leaves vipAdapter unset. Otherwise it fetches through
         * CommUrlApi.getAction, parses the JSON and builds the adapter. The raw response string is
         * returned.
         */
        fun getVipList(context: Context): String {
            val vip_list_datas: String =
                CommUrlApi.getLocalKV(context, listDecode(""))
            Log.e(
                listDecode(""),
                listDecode("") + vip_list_datas
            )
            if (vip_list_datas == "") {
                return "";
            }
            val itemList = ArrayList<FreeItem>(0)
            var vip_list_str =
                CommUrlApi.getAction(context, vip_list_datas)
            if (vip_list_str.length > 0) {
                try {
                    // Invalid JSON returns "" before the adapter is created, so onPostExecute only
                    // hides the overlay.
                    jsonObj = JSONObject(vip_list_str);
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }
                if (jsonObj.has(listDecode(""))){
                    // An empty value under the list key skips building the adapter, with the same
                    // result as a fetch failure.
                    if (jsonObj.get(listDecode("")).toString() != ""){
                        val vip_data_ja = jsonObj.get(listDecode("")) as JSONArray
                        var idx: Int = 0
                        // With an empty array lastIndex is -1, the loop is skipped, and the
                        // adapter is still built over an empty list.
                        val lastIndex = vip_data_ja.length() - 1
                        if (lastIndex >= idx){
                            // Visits idx 0 through lastIndex. The exit check after each add works
                            // like a counted for loop.
                            while (true){
                                var item_json: JSONObject = vip_data_ja.get(idx) as JSONObject
                                var item_data: FreeItem = FreeItem()
                                item_data.setTypeindex(0)
                                if (item_json.has(listDecode(""))){
                                    item_data.setId(Integer.parseInt(item_json.get(listDecode("")).toString()))
                                }
                                if (item_json.has(listDecode(""))){
                                    item_data.setApiurl(item_json.get(listDecode("")).toString())
                                }
                                if (item_json.has(listDecode(""))){
                                    item_data.setEnable(Integer.parseInt(item_json.get(listDecode("")).toString()))
                                }
                                if (item_json.has(listDecode(""))){
                                    item_data.setEnable_desc(item_json.get(listDecode("")).toString())
                                }
                                if (item_json.has(listDecode(""))){
                                    item_data.setLevel(Integer.parseInt(item_json.get(listDecode("")).toString()))
                                }

                                var item_info: JSONObject = item_json.get(listDecode("")) as JSONObject
                                if (item_info.has(listDecode(""))){
                                    item_data.setName(item_info.get(listDecode("")).toString())
                                }
                                if (item_info.has(listDecode(""))){
                                    item_data.setIsprom(Integer.parseInt(item_info.get(listDecode("")).toString()))
                                }
                                if (item_info.has(listDecode(""))){
                                    item_data.setInsale(Integer.parseInt(item_info.get(listDecode("")).toString()))
                                }
                                if (item_info.has(listDecode(""))){
                                    // This value and the sale time below are stored multiplied by
                                    // 100. For example, a raw 3 is stored as 300.
                                    item_data.setInsale_left(Integer.parseInt(item_info.get(listDecode("")).toString()) * 100)
                                }
                                if (item_info.has(listDecode(""))){
                                    item_data.setSale_time(Integer.parseInt(item_info.get(listDecode("")).toString()) * 100)
                                }
                                if (item_info.has(listDecode(""))){
                                    item_data.setSale_price(Integer.parseInt(item_info.get(listDecode("")).toString()))
                                }
                                if (item_info.has(listDecode(""))){
                                    item_data.setOld_price(Integer.parseInt(item_info.get(listDecode("")).toString()))
                                }
                                if (item_info.has(listDecode(""))){
                                    item_data.setMid_desc(item_info.get(listDecode("")).toString())
                                }
                                if (item_info.has(listDecode(""))){
                                    item_data.setRight_desc(item_info.get(listDecode("")).toString())
                                }
                                // Each item with insale 1 overwrites selectIndex, so the last such
                                // item wins. With none, selectIndex keeps its previous value,
                                // which is 0 on first load.
                                if (item_data.insale == 1){
                                    _this.selectIndex = idx
                                }
                                itemList.add(item_data)
                                if (idx == lastIndex){
                                    break;
                                }
                                ++idx;
                            }
                        }
                        // The adapter and list are assigned to the activity from this background
                        // thread. onPostExecute attaches the adapter to the grid on the main
                        // thread.
                        _this.vipAdapter = FreeAdapter(
                            _this,
                            listDecodeId(-308374823), // 选vip布局
                            itemList
                        )
                        _this.itemList = itemList
                        // The adapter is told the default row so it can style it when its views
                        // are first created.
                        _this.vipAdapter.setDefaultIndex(_this.selectIndex)
                    }
                }
            }

            return vip_list_str;
        }

        override fun onPreExecute() {

        }

        protected override fun doInBackground(vararg params: Context): String {
            this.context = params[0]
            _this = context as FreeActivity
            return getVipList(context)
        }

        protected override fun onPostExecute(result: String) {
            Log.e(listDecode(""), listDecode("") + _this.selectIndex)
            // If getVipList returned early, the adapter was never created. The overlay is hidden
            // and nothing is attached.
            if (!_this::vipAdapter.isInitialized) return _this.hideLoading()
            _this.vipGridView.setAdapter(_this.vipAdapter) // 设置GirdView的适配器
            _this.vipAdapter.notifyDataSetChanged()
            // The bounds check covers a selectIndex left over from an earlier, longer list.
            if (_this.selectIndex < _this.itemList.size) _this.selectItem(_this.selectIndex)
            _this.hideLoading()
        }

        companion object {
            private fun listDecode(s: String): String =
                xorDecode(s, 0x60aab, 0x5a43578d, 0x6f2eeeae)

            private fun listDecodeId(i: Int): Int = xorDecodeInt(i, 0x4a435b92)
        }
    }

    /**
     * Submits the selected item's apiurl in the background and reports the server's answer in an
     * alert. The activity again comes in as the Context and is cast back.
     */
    class ExchangeTask: AsyncTask<Context, Void, String>(){
        lateinit var context: Context
        lateinit var _this: FreeActivity
        lateinit var jsonObj: JSONObject

        fun doExchange(context: Context): String{
            // Reads itemList and selectIndex at execution time, so it acts on whatever row is
            // selected when the task starts.
            return CommUrlApi.getAction(context, _this.itemList.get(_this.selectIndex).apiurl)
        }

        override fun onPreExecute() {

        }

        protected override fun onPostExecute(result: String) {
            Log.e(exchangeDecode(""), exchangeDecode("") + _this.selectIndex)
            // The overlay is hidden before parsing, so it clears even when the result is empty and
            // no alert follows.
            _this.hideLoading()
            if (result.length > 0){
                try {
                    var jsonObj = JSONObject(result)
                    var key: String = exchangeDecode("")
                    // If the key read first is present and non-empty, the handling returns early.
                    // Otherwise, or if parsing fails, control falls through to the generic alert
                    // below.
                    if (jsonObj.has(key) && jsonObj.get(key).toString() != ""){
                        key = exchangeDecode("")
                        if (jsonObj.has(key) && jsonObj.get(key).toString() != ""){
                            // When a message key is present, its text is shown in an alert. The
                            // numeric code is only checked once the user confirms.
                            CommUrlApi.build_alert(
                                _this,
                                exchangeDecode(""),
                                jsonObj.get(key).toString(),
                                exchangeDecode(""),
                                {
                                    // key is captured by the lambda and reassigned when it runs,
                                    // with a separate key set, before the code is read.
                                    key = alertDecode("")
                                    val code: Int = jsonObj.get(key).toString().toInt()
                                    // Only a code of 0 starts CommUrlApi.InfoTask. Any other code
                                    // ends silently.
                                    if (code == 0){
                                        CommUrlApi.InfoTask().execute(_this)
                                    }
                                }
                            )
                        }else{
                            // With no message key, the code is read straight away. A zero code
                            // refreshes through InfoTask with no alert.
                            key = exchangeDecode("")
                            val code: Int = jsonObj.get(key).toString().toInt()
                            if (code == 0){
                                CommUrlApi.InfoTask().execute(_this)
                            }
                        }
                        return
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                }
                // Shown when the response is not JSON or lacks the first key. An empty result
                // skips the whole block and shows nothing.
                CommUrlApi.build_alert(
                    _this,
                    exchangeDecode(""),
                    exchangeDecode(""),
                    exchangeDecode(""),
                    { }
                )
            }
        }

        override fun doInBackground(vararg params: Context): String {
            this.context = params[0]
            _this = context as FreeActivity
            return doExchange(context)
        }

        companion object {
            private fun exchangeDecode(s: String): String =
                xorDecode(s, 0x1f8b2, 0x5678b87c, 0xad9b7a1d.toInt())

            private fun alertDecode(s: String): String =
                xorDecode(s, 0x45fff, 0x5880d3ef, 0xba72f815.toInt())
        }
    }

    /**
     * Reacts to results from activities this screen launched. Other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        // The second callback of this two-button alert refreshes through InfoTask and closes the
        // screen. The first does nothing.
        if (requestCode == 10086) {
            CommUrlApi.build_alert2(
                this,
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                { },
                {
                    CommUrlApi.InfoTask().execute(this)
                    finish()
                }
            )
        } else if (requestCode == 10087) {
            // Request 10087 is the one doAction uses for LoginActivity. After it returns, the list
            // is fetched again behind the overlay.
            showLoading()
            ListTask().execute(this)
        }
    }

    /**
     * Both loading helpers require loading_layout to have run, because they toggle the lateinit
     * loading_node_bg.
     */
    fun showLoading() {
        loading = 1
        loading_node_bg.setVisibility(View.VISIBLE)
        Log.e(decode(""), decode(""));
    }

    fun hideLoading() {
        loading = 0
        loading_node_bg.setVisibility(View.GONE)
        Log.e(decode(""), decode(""));
    }

    /**
     * Precondition: idx must be valid for itemList. The row styling is skipped when either row is
     * off-screen, but the button text and selectIndex are always updated.
     */
    fun selectItem(idx: Int) {
        val density = resources.displayMetrics.density;
        val width = resources.displayMetrics.widthPixels / density;
        val height = resources.displayMetrics.heightPixels / density;
        val firstVisiblePosition: Int = vipGridView.getFirstVisiblePosition() // 列表顶部(第一个可见item)的索引
        // GridView holds child views only for visible rows, so positions are offset by the first
        // visible one. For example, with first visible 3 and selectIndex 5 the child is at 2. An
        // off-screen row gives null.
        val selectView: View? = vipGridView.getChildAt(selectIndex - firstVisiblePosition)
        val itemView: View? = vipGridView.getChildAt(idx - firstVisiblePosition)
        if (selectView != null && selectView.getTag() != null && itemView != null && itemView.getTag() != null) {
            // The old row gets the unselected stroke, fill and check image. If idx equals
            // selectIndex, both holders point at the same view and the selected styling applied
            // second wins.
            val holder = selectView.getTag() as FreeAdapter.ViewHolder
            var itemDrawable: GradientDrawable = GradientDrawable()
            val selectViewPX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.025).toFloat(), resources.getDisplayMetrics()
            ).toInt()
            itemDrawable.cornerRadius = selectViewPX.toFloat()
            itemDrawable.setStroke(2, Color.parseColor(decode("")))
            itemDrawable.setColor(Color.parseColor(decode("")))
            holder.mBlockView.setBackground(itemDrawable)
            holder.mCheckView.setImageResource(decodeId(41253915))

            val itemHolder = itemView.getTag() as FreeAdapter.ViewHolder
            var selectedDrawable: GradientDrawable = GradientDrawable()
            val itemViewPX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (width * 0.025).toFloat(), resources.getDisplayMetrics()
            ).toInt()
            selectedDrawable.cornerRadius = itemViewPX.toFloat()
            selectedDrawable.setStroke(2, Color.parseColor(decode("")))
            selectedDrawable.setColor(Color.parseColor(decode("")))
            itemHolder.mBlockView.setBackground(selectedDrawable)
            itemHolder.mCheckView.setImageResource(decodeId(41253912))
        }
        // The button's label becomes the chosen item's name, and that name stays as the label
        // until another row is picked.
        buyVipBtn.setText(itemList.get(idx).name)
        selectIndex = idx
    }

    fun doAction() {
        // Precondition: itemList must contain selectIndex. The two canOpenUrl checks become 1 or 0
        // flags joined into slices.
        val check_vip: FreeItem = itemList.get(selectIndex)
        val context: Context = this
        val isUV: Int = if (CommUrlApi.canOpenUrl(context, decode(""))) 1 else 0
        val isD: Int = if (CommUrlApi.canOpenUrl(context, decode(""))) 1 else 0
        val slices: String = decode("") + isUV + decode("") + isD
        // 0. 判断是否登陆
        if (!CommUrlApi.isLogin(context)) {
            CommUrlApi.build_alert2(
                this,
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                { },
                {
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivityForResult(intent, 10087);
                }
            )
        } else {
            // A non-empty enable_desc is shown first. Confirming submits only when enable is 1, so
            // other values show the text without submitting.
            if (check_vip.enable_desc != "") {
                // 升级vip出现提示的时候
                CommUrlApi.build_alert(
                    this,
                    decode(""),
                    check_vip.enable_desc,
                    decode(""),
                    {
                        if (check_vip.enable == 1) {
                            showLoading()
                            ExchangeTask().execute(this);
                        }
                    }
                )
            } else {
                // 正常提交vip升级内容
                Log.e(decode(""), CommUrlApi.build_url(context, check_vip.apiurl, slices));
                showLoading();
                // Here the submit runs at once. ExchangeTask.onPostExecute hides the overlay
                // again.
                ExchangeTask().execute(context);
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base layout is set first so that the addContentView calls in the three layout
        // builders stack on top of it, with the loading overlay last and therefore topmost.
        val form_layout_id: Int = decodeId(40992044)
        setContentView(form_layout_id)

        this.head_layout()
        this.list_layout()
        this.loading_layout()
        // itemList is created before ListTask starts, so it exists even if the load produces no
        // adapter.
        itemList = ArrayList<FreeItem>(0)
        try {
            showLoading()
            // execute passes the activity itself, which both tasks cast back to FreeActivity.
            ListTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Left empty, so the system back action does not close this screen. The header's back image
     * calls finish instead.
     */
    override fun onBackPressed() {
        // do nothing
    }

    companion object {
        /**
         * The activity's shared text decoder. The key set differs from those used in ListTask,
         * ExchangeTask and the buy button's listener.
         */
        private fun decode(s: String): String =
            xorDecode(s, 0x380a2, 0x582d9cc1, 0x52cdba0a)

        /**
         * Only the low byte of this key, 0x7d, affects the result, as xorDecodeInt masks each byte
         * with 0xff.
         */
        private fun decodeId(i: Int): Int = xorDecodeInt(i, 0xc64a737d.toInt())
    }
}
