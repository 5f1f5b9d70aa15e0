/*
 * Builds a screen, entirely in code, that lists selectable lines or nodes in a ListView, with a
 * header bar and a dimmed loading overlay. onCreate builds the header, list and overlay in that
 * order, shows the overlay and starts NodeListTask. That task fetches a JSON config off the main
 * thread, flattens its groups and children into one list of LineItem rows and passes it to
 * lineAdapter, then calls updateUI. updateUI binds the adapter, hides the overlay and stretches
 * the list to the bottom of the content area. SwitchNodeTask fetches a node through CommUrlApi,
 * switches to it and closes the screen if the result is not empty.
 */
package com.renlebex.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Activity that owns the node list, its adapter and the loading overlay; the nested tasks reach
 * back into it through the Context they are executed with.
 */
@Suppress("IMPLICIT_CAST_TO_ANY")
class LineActivity : BaseActivity() {
    /**
     * Created in list_layout; updateList may later replace its layoutParams to make it taller.
     */
    private lateinit var nodeList: ListView
    /**
     * Not private because NodeListTask.onPostExecute assigns its list; head_layout creates it with
     * an empty list, and it must exist before that task finishes.
     */
    lateinit var lineAdapter: LineAdapter
    /**
     * Header strip across the top of the screen, 7% of the screen height, holding the back button
     * and the title.
     */
    private lateinit var head_bg: FrameLayout
    /**
     * Full-screen overlay that showLoading and hideLoading toggle; loading_layout must run before
     * either is called, since the property is lateinit.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Zero-height view pinned to the bottom; updateList compares its bottom edge with the list's
     * bottom edge.
     */
    private lateinit var bottom_line: TextView

    /**
     * Loads the node list in the background and hands the flattened rows to the activity on the UI
     * thread; each execution needs a new instance, as AsyncTask allows only one execute per
     * object.
     */
    class NodeListTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: LineActivity
        lateinit var jsonObj: JSONObject
        /**
         * Remains null when there is no stored token, the response is empty or the JSON does not
         * parse, so onPostExecute then leaves the adapter's current list as it is.
         */
        var items: ArrayList<LineItem>? = null

        /**
         * Reads a string from a private SharedPreferences file; a missing key, or a null from the
         * platform, becomes an empty string.
         */
        fun getLocalKV(context: Context, key: String): String {
            val sharedPreferences = context.getSharedPreferences(decodeListString(""), Context.MODE_PRIVATE)
            return sharedPreferences.getString(key, "") ?: ""
        }

        fun setLocalKV(context: Context, key: String, value: String) {
            val sharedPref = context.getSharedPreferences(decodeListString(""), Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString(key, value)
                // commit writes synchronously and returns a boolean, which is ignored here.
                commit()
            }
        }

        /**
         * Reads a stored token, fetches the config with it and, when the response is JSON, builds
         * items from its group array; returns the raw response, or an empty string if there is no
         * token or parsing fails.
         */
        fun getNodeList(context: Context): String {
            // Uses _this rather than the parameter, so doInBackground must assign _this before it
            // calls this method.
            val blackholeToken = getLocalKV(_this, decodeListString(""))
            if (blackholeToken == "")
                return ""
            // Runs on the AsyncTask worker thread, so the network or storage work done by
            // CommUrlApi.getAction stays off the UI thread.
            val config = CommUrlApi.getAction(context, blackholeToken)

            if (config.isNotEmpty()) {
                try {
                    // A parse failure returns early, before items is created, so no rows reach the
                    // adapter.
                    jsonObj = JSONObject(config)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    return ""
                }

                // Created only after the JSON has parsed, so a non-null items always means the
                // list came from this response.
                items = ArrayList()
                Log.e(decodeListString(""), decodeListString(""))

                if (jsonObj.has(decodeListString("")))
                    // The group array is read only when its key is present and its string form is
                    // not empty.
                    if (jsonObj.get(decodeListString("")).toString() != ""){
                        // The value must be a JSONArray; the cast throws ClassCastException for
                        // any other type.
                        val array = jsonObj.get(decodeListString("")) as JSONArray
                        Log.e(decodeListString(""), decodeListString("")+array.length())
                        // When the array length is 0 the range 0..-1 is empty, so items stays an
                        // empty list rather than null.
                        for (i in 0..array.length() - 1) {
                            val obj = array[i] as JSONObject

                            val group = LineItem()

                            if (obj.has(decodeListString("")))
                                group.cid = (obj.get(decodeListString(""))).toString().toInt()

                            if (obj.has(decodeListString("")))
                                group.cname = (obj.get(decodeListString(""))).toString()


                            if (obj.has(decodeListString("")))
                                group.open = (obj.get(decodeListString(""))).toString().toInt()

                            // Groups start collapsed and with enable 0; only children read enable
                            // and enable_desc from the JSON.
                            group.state = 0
                            group.enable = 0
                            group.childs = ArrayList(0)

                            // The child array is read without a has() check, so every group entry
                            // must contain it; JSONObject.get throws JSONException when the key is
                            // missing.
                            val childArray = obj.get(decodeListString("")) as JSONArray
                            for (j in 0..childArray.length() - 1) {
                                val childObj = childArray[j] as JSONObject
                                val child = LineItem()

                                // Optional child fields are read only when present; toInt() throws
                                // NumberFormatException if the value is not an integer string.
                                if (childObj.has(decodeListString("")))
                                    child.id =
                                        (childObj.get(decodeListString(""))).toString().toInt()
                                // Each child copies its group's cid, open and cname, and region
                                // takes the group cid too, so a child row can be handled without
                                // looking up its group.
                                child.cid = group.cid
                                child.region = group.cid
                                child.open = group.open
                                child.cname = group.cname

                                if (childObj.has(decodeListString("")))
                                    child.name = (childObj.get(decodeListString(""))).toString()
                                if (childObj.has(decodeListString("")))
                                    child.enable =
                                        (childObj.get(decodeListString(""))).toString().toInt()
                                if (childObj.has(decodeListString("")))
                                    child.enable_desc =
                                        (childObj.get(decodeListString(""))).toString()

                                child.state = 0
                                child.childs = ArrayList(0)

                                group.childs.add(child)
                            }
                            // The group id is read after the children are built and without a
                            // has() check, so the group entry must carry it.
                            group.id = (obj.get(decodeListString(""))).toString().toInt()
                            Log.e(decodeListString(""), decodeListString("")+i.toString())
                            // open 1 adds an expanded header (state 1) followed by its children; a
                            // group with two children gives three rows. open 2 adds only the
                            // children, and any other value adds only the collapsed header, with
                            // its children kept in group.childs.
                            if (group.open == 1) {
                                group.state = 1
                                items!!.add(group)
                                for (j in 0..group.childs.size - 1) {
                                    items!!.add(group.childs[j])
                                }
                            } else if (group.open == 2) {

                                // No header row is added here, so these children are listed as if
                                // they were top-level rows.
                                for (j in 0..group.childs.size - 1) {
                                    items!!.add(group.childs[j])
                                }
                            } else
                                items!!.add(group)
                        }
                    }
            }
            return config
        }

        override fun onPreExecute() {
        }

        /**
         * The Context passed to execute must be a LineActivity, otherwise the cast throws
         * ClassCastException on the worker thread.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = (context as LineActivity)
            return getNodeList(context)
        }

        /**
         * Runs on the UI thread; the list is replaced only when parsing produced items, but
         * updateUI runs in every case, which also hides the overlay.
         */
        override fun onPostExecute(result: String) {
            items?.let { _this.lineAdapter.list = it }
            _this.updateUI()
        }

        companion object {
            // Decodes an obfuscated string literal
            private fun decodeListString(s: String): String {
                // Each character is XORed by position: indices 0 to 2 use three different
                // constants, and only their low 16 bits matter, because toChar keeps 16 bits.
                // Every fourth character is bitwise inverted instead.
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x4f0fa).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x59dfc665).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0xae60a641.toInt()).toChar())
                        3 -> builder.append((cs[i].toInt().inv()).toChar())
                    }
                }
                return builder.toString()
            }

            // Decodes an obfuscated integer constant byte by byte
            private fun decodeListInt(i: Int): Int {
                // Splits the int into four bytes, lowest first, XORs each with the low byte of the
                // constant and reassembles them in the same order. This amounts to XORing every
                // byte of the input with that one byte.
                val bytes = ByteArray(4)
                bytes[3] = ((i shr 24) and 0xFF).toByte()
                bytes[2] = ((i shr 16) and 0xFF).toByte()
                bytes[1] = ((i shr 8) and 0xFF).toByte()
                bytes[0] = (i and 0xFF).toByte()
                for (j in bytes.indices) {
                    bytes[j] = (bytes[j].toInt() xor 0x62bdb8e3.toInt()).toByte()
                }
                return (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8) or ((bytes[2].toInt() and 0xFF) shl 16) or ((bytes[3].toInt() and 0xFF) shl 24)
            }
        }
    }

    /**
     * Fetches a node in the background and, if one comes back, switches to it, stores a preference
     * through CommUrlApi and closes the activity.
     */
    class SwitchNodeTask : AsyncTask<Context, Void, String>() {
        lateinit var context: Context
        lateinit var _this: LineActivity
        lateinit var jsonObj: JSONObject

        fun getNode(context: Context): String {
            return CommUrlApi.getNode(context)
        }

        override fun onPreExecute() {
        }

        /**
         * As in NodeListTask, the Context must be the LineActivity itself.
         */
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = (context as LineActivity)
            return getNode(context)
        }

        /**
         * The overlay is hidden whatever the result; an empty result leaves the user on this
         * screen with nothing changed.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.isNotEmpty()) {
                CommUrlApi.switchNode(context, result)
                CommUrlApi.setLocalKV(context,
                        decodeSwitchString(""), decodeSwitchString(""))
                _this.finish()
            }
        }

        companion object {
            // Decodes an obfuscated string literal
            private fun decodeSwitchString(s: String): String {
                // Uses the same per-position XOR and inversion scheme as the other string helpers,
                // but with its own constants.
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x3dd52).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x58551e22).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0x1dab9513).toChar())
                        3 -> builder.append((cs[i].toInt().inv()).toChar())
                    }
                }
                return builder.toString()
            }

            // Decodes an obfuscated integer constant byte by byte
            private fun decodeSwitchInt(i: Int): Int {
                // Same byte-wise scheme as decodeListInt; only the low byte of the XOR constant
                // affects the result.
                val bytes = ByteArray(4)
                bytes[3] = ((i shr 24) and 0xFF).toByte()
                bytes[2] = ((i shr 16) and 0xFF).toByte()
                bytes[1] = ((i shr 8) and 0xFF).toByte()
                bytes[0] = (i and 0xFF).toByte()
                for (j in bytes.indices) {
                    bytes[j] = (bytes[j].toInt() xor 0x3a8f116b).toByte()
                }
                return (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8) or ((bytes[2].toInt() and 0xFF) shl 16) or ((bytes[3].toInt() and 0xFF) shl 24)
            }
        }
    }

    /**
     * Same read logic as NodeListTask.getLocalKV, but the preferences file name comes from this
     * class's own string helper.
     */
    fun getLocalKV(context: Context, key: String): String {
        val sharedPreferences = context.getSharedPreferences(decodeString(""), Context.MODE_PRIVATE)
        return sharedPreferences.getString(key, "") ?: ""
    }

    /**
     * Stores a single string with a synchronous commit.
     */
    fun setLocalKV(context: Context, key: String, value: String) {
        val sharedPref = context.getSharedPreferences(decodeString(""), Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString(key, value)
            commit()
        }
    }

    /**
     * Builds the header bar with a back button and a centred title, then creates lineAdapter with
     * an empty list so the list can be bound before any data arrives.
     */
    fun head_layout() {
        // Screen size in dp: pixels divided by density. For example, 1080 px at density 3 is 360
        // dp. Each size below is taken as a fraction of this value and turned back into pixels
        // with applyDimension.
        val layout_screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val layout_screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        // The header is 7% of the screen height, for example 56 dp on an 800 dp screen;
        // list_layout uses the same 7% as the list's top margin, so the two do not overlap.
        val head_height = (layout_screen_height * 0.07).toFloat()

        // The window background and all images here are set from resource ids produced by
        // decodeInt.
        window.decorView.setBackgroundResource(decodeInt(-1912933755))

        head_bg = FrameLayout(this)

        var props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        props.gravity = Gravity.LEFT

        // Full screen width in dp, converted back to pixels, so the header spans the whole width.
        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                layout_screen_width,
                resources.displayMetrics).toInt()
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                head_height,
                resources.displayMetrics).toInt()


        addContentView(head_bg, props)
        var back_btn = ImageView(this)
        back_btn.setImageResource(decodeInt(-1912933753))


        // Tapping the back button finishes the activity; the hardware back key does nothing here,
        // because onBackPressed is overridden.
        back_btn.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        finish()
                    }

                    // Same byte-wise XOR scheme as the other int helpers, with its own constant.
                    private fun decodeClickInt(i: Int): Int {
                        val bytes = ByteArray(4)
                        bytes[3] = ((i shr 24) and 0xFF).toByte()
                        bytes[2] = ((i shr 16) and 0xFF).toByte()
                        bytes[1] = ((i shr 8) and 0xFF).toByte()
                        bytes[0] = (i and 0xFF).toByte()
                        for (j in bytes.indices) {
                            bytes[j] = (bytes[j].toInt() xor 0xaa8beaf6.toInt()).toByte()
                        }
                        return (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8) or ((bytes[2].toInt() and 0xFF) shl 16) or ((bytes[3].toInt() and 0xFF) shl 24)
                    }

                    private fun decodeClickString(s: String): String {
                        // Same per-position character scheme as the other string helpers, with its
                        // own constants.
                        val builder = StringBuilder()
                        val cs = s.toCharArray()
                        for (i in cs.indices) {
                            when (i % 4) {
                                0 -> builder.append((cs[i].toInt() xor 0x35aad).toChar())
                                1 -> builder.append((cs[i].toInt() xor 0x581f905d).toChar())
                                2 -> builder.append((cs[i].toInt() xor 0x1f7fbfa1).toChar())
                                3 -> builder.append((cs[i].toInt().inv()).toChar())
                            }
                        }
                        return builder.toString()
                    }
                }
        )
        props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        props.gravity = Gravity.LEFT
        // The button sits 2% of the width in from the left and is a square whose side equals the
        // header height.
        props.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.02).toFloat(),
                resources.displayMetrics).toInt()
        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                head_height,
                resources.displayMetrics).toInt()
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                head_height,
                resources.displayMetrics).toInt()

        head_bg.addView(back_btn, props)
        var nodetag_text = TextView(this)
        nodetag_text.text = decodeString("")
        nodetag_text.setTextColor(Color.parseColor(decodeString("")))
        nodetag_text.gravity = Gravity.CENTER
        // The Float textSize setter uses sp units, so on a 360 dp wide screen the title is about
        // 16.2 sp.
        nodetag_text.textSize = (layout_screen_width * 0.045).toFloat()
        props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        props.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.0F,
                resources.displayMetrics).toInt()
        // A left margin of 35% plus a width of 30% places the title between 35% and 65% of the
        // width, which centres it horizontally.
        props.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.35).toFloat(),
                resources.displayMetrics).toInt()

        props.gravity = Gravity.LEFT
        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.3).toFloat(),
                resources.displayMetrics).toInt()
        // The title is 8% of the screen height, slightly taller than the 7% header.
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_height * 0.08).toFloat(),
                resources.displayMetrics).toInt()

        head_bg.addView(nodetag_text, props)
        lineAdapter = LineAdapter(this)
        lineAdapter.list = ArrayList<LineItem>(0)
    }

    fun list_layout() {
        val layout_screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val layout_screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        var props: FrameLayout.LayoutParams

        // Zero height with bottom gravity, so its bottom edge marks the bottom of the content
        // area.
        bottom_line = TextView(this)
        props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        props.gravity = Gravity.BOTTOM
        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                layout_screen_width,
                resources.displayMetrics).toInt()
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.0F,
                resources.displayMetrics).toInt()
        addContentView(bottom_line, props)

        nodeList = ListView(this)
        // Rows are drawn without separator lines.
        nodeList.dividerHeight = 0
        nodeList.setBackgroundColor(Color.parseColor(decodeString("")))

        val resourceId = resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))
        val navHeightResId = resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))

        val statusBarHeight = resources.getDimensionPixelSize(resourceId)
        // Navigation bar height converted from pixels to dp so it can be subtracted from the
        // dp-based screen height.
        val navHeight = resources.getDimensionPixelSize(navHeightResId) / resources.displayMetrics.density

        props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        // Starts just below the header, which is also 7% of the screen height.
        props.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_height * 0.07).toFloat(),
                resources.displayMetrics).toInt()

        props.gravity = Gravity.TOP
        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                layout_screen_width,
                resources.displayMetrics).toInt()
        // Header plus list fill the screen above the navigation bar: on an 800 dp screen with a 48
        // dp bar, the list is 744 - 48 = 696 dp tall.
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_height * 0.93 - navHeight).toFloat(),
                resources.displayMetrics).toInt()
        addContentView(nodeList, props)
        // Row taps are handled by ListItemClickListener, which receives this activity.
        nodeList.onItemClickListener = ListItemClickListener(this)
    }

    fun showLines(line_str: String) {
    }

    /**
     * Builds the loading overlay: a dimmed full-screen layer, hidden at first, holding a rounded
     * box with a spinning icon and a text label.
     */
    fun loading_layout() {
        val layout_screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val layout_screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        var bg = FrameLayout(this)
        // Alpha 160 out of 255 dims the screen while leaving the content visible beneath it.
        bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        bg.visibility = View.GONE
        // Being clickable, the visible overlay takes taps, so rows beneath it cannot be selected
        // while loading.
        bg.isClickable = true
        loading_node_bg = bg
        var props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        props.gravity = Gravity.CENTER
        addContentView(loading_node_bg, props)


        // The box is a square whose side is 24% of the screen width, for example about 86 dp on a
        // 360 dp screen.
        val layout_w = (layout_screen_width * 0.24).toFloat()
        bg = FrameLayout(this)
        bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        bg.isClickable = true
        bg.visibility = View.VISIBLE
        props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        props.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.0F,
                resources.displayMetrics).toInt()

        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                layout_w,
                resources.displayMetrics).toInt()
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                layout_w,
                resources.displayMetrics).toInt()
        props.gravity = Gravity.CENTER

        val drawable = GradientDrawable()
        val radius_dp = (layout_screen_width * 0.02).toFloat()
        val radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, radius_dp, resources.displayMetrics)
        // The corner radius is truncated to whole pixels.
        drawable.cornerRadius = radius.toInt().toFloat()
        drawable.setColor(Color.parseColor(decodeString("")))
        // setBackground replaces the semi-transparent color set above, so the box shows only this
        // drawable's color.
        bg.setBackground(drawable)

        loading_node_bg.addView(bg, props)
        var logo_icon = ImageView(this)
        logo_icon.setBackgroundResource(decodeInt(-1912933379))
        props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        props.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                0.0F,
                resources.displayMetrics).toInt()
        props.gravity = Gravity.CENTER

        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.1).toFloat(),
                resources.displayMetrics).toInt()
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.1).toFloat(),
                resources.displayMetrics).toInt()

        // Turns the icon about its centre once every 500 ms, repeating until the view is removed.
        val rotateAnimation = RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F)
        rotateAnimation.duration = 500
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.fillAfter = true
        logo_icon.startAnimation(rotateAnimation)
        bg.addView(logo_icon, props)
        var addr_text = TextView(this)
        addr_text.text = decodeString("")
        addr_text.setTextColor(Color.rgb(255, 255, 255))
        addr_text.textSize = (layout_screen_height * 0.015).toFloat()

        addr_text.gravity = Gravity.CENTER
        props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // A top margin of 9.5% of the width, with centre gravity, moves the label below the icon.
        props.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.095).toFloat(),
                resources.displayMetrics).toInt()

        props.gravity = Gravity.CENTER

        props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.25).toFloat(),
                resources.displayMetrics).toInt()
        props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (layout_screen_width * 0.1).toFloat(),
                resources.displayMetrics).toInt()
        bg.addView(addr_text, props)
    }

    /**
     * Only makes the overlay visible; the icon keeps the animation started in loading_layout.
     */
    fun showLoading() {
        loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading_node_bg.visibility = View.GONE
    }

    /**
     * Binds the adapter (again, if already bound), tells it the list changed, hides the overlay,
     * then adjusts the list height.
     */
    public fun updateUI() {
        nodeList.adapter = lineAdapter
        // Logs the adapter's row count.
        Log.e(decodeString(""), decodeString("")+(nodeList.adapter).count.toString())
        lineAdapter.notifyDataSetChanged()
        hideLoading()
        updateList()
    }

    // Stretches the list down to the bottom marker when it ends above it
    fun updateList() {
        val layout_screen_width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val layout_screen_height = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        val location1 = IntArray(2)
        bottom_line.getLocationOnScreen(location1)
        val location2 = IntArray(2)
        nodeList.getLocationOnScreen(location2)
        Log.e(decodeString(""), decodeString("")+location1[1]+decodeString("")+location2[1])
        Log.e(decodeString(""), decodeString("")+bottom_line.bottom+decodeString("")+nodeList.bottom)
        val resourceId = resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))
        val navHeightResId = resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))

        val statusBarHeight = resources.getDimensionPixelSize(resourceId)
        val navHeight = resources.getDimensionPixelSize(navHeightResId) / resources.displayMetrics.density

        // With density 2, a marker bottom of 1800 px and a list bottom of 1700 px give a 100 px
        // gap, which is 50 dp. The list is then rebuilt 50 dp taller; a gap of zero or less leaves
        // it unchanged.
        val bottomGapPx = bottom_line.bottom - nodeList.bottom
        val bottomGapDp = bottomGapPx / resources.displayMetrics.density
        if (bottomGapDp > 0) {
            val props = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT)

            props.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (layout_screen_height * 0.07).toFloat(),
                    resources.displayMetrics).toInt()

            props.gravity = Gravity.TOP
            props.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    layout_screen_width,
                    resources.displayMetrics).toInt()
            props.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    (layout_screen_height * 0.93 - navHeight + bottomGapDp).toFloat(),
                    resources.displayMetrics).toInt()
            // New LayoutParams replace the old ones, so the top margin and width are set again
            // along with the new height.
            nodeList.layoutParams = props
        }
    }

    /**
     * Empty body, so the system back key neither finishes nor navigates; the header's back button
     * is the exit.
     */
    override fun onBackPressed() {

    }

    /**
     * Any result for request code 10087, whatever the resultCode, shows the overlay and reloads
     * the list with a new task.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 10087) {
            showLoading()
            NodeListTask().execute(this)
        }
    }

    /**
     * The order matters: head_layout creates lineAdapter, and loading_layout creates
     * loading_node_bg, before showLoading runs and the task can call back into updateUI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(decodeInt(-1912671581))

        head_layout()
        list_layout()
        loading_layout()
        try {
            showLoading()
            NodeListTask().execute(this)
        }catch (ex : Exception){
            ex.printStackTrace()
        }
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }

    companion object {
        // Decodes an obfuscated string literal
        private fun decodeString(s: String): String {
            val builder = StringBuilder()
            val cs = s.toCharArray()
            for (i in cs.indices) {
                when (i % 4) {
                    0 -> builder.append((cs[i].toInt() xor 0x3f533).toChar())
                    1 -> builder.append((cs[i].toInt() xor 0x5857dc3f).toChar())
                    2 -> builder.append((cs[i].toInt() xor 0x44ced41f).toChar())
                    3 -> builder.append((cs[i].toInt().inv()).toChar())
                }
            }
            return builder.toString()
        }

        // Decodes an obfuscated resource id byte by byte
        private fun decodeInt(i: Int): Int {
            // Splits the id into four bytes, lowest first, XORs each with the low byte of the
            // constant and reassembles them, giving the resource id passed to the setters above.
            val bytes = ByteArray(4)
            bytes[3] = ((i shr 24) and 0xFF).toByte()
            bytes[2] = ((i shr 16) and 0xFF).toByte()
            bytes[1] = ((i shr 8) and 0xFF).toByte()
            bytes[0] = (i and 0xFF).toByte()
            for (j in bytes.indices) {
                bytes[j] = (bytes[j].toInt() xor 0x78d7fff2).toByte()
            }
            return (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8) or ((bytes[2].toInt() and 0xFF) shl 16) or ((bytes[3].toInt() and 0xFF) shl 24)
        }
    }

}
