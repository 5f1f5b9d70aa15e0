/*
 * Builds a ticket-list screen entirely in code: a header bar with a back button and title, a
 * full-width ListView under it, a zero-height marker view pinned to the bottom, and a loading
 * overlay that starts hidden. onCreate must run head_layout, list_layout and loading_layout in
 * that order, because they create the lateinit views and adapter that later calls use. It then
 * shows the overlay and starts TicketListTask. That task reads a stored key, fetches through
 * CommUrlApi.getAction and parses the JSON into TicketItem objects. Its onPostExecute passes the
 * items to ticketAdapter and calls updateUI, which hides the overlay and stretches the list down
 * to the bottom marker.
 */
package com.renlebex.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Decodes an obfuscated string literal used by TicketActivity.
private fun decodeString(s: String): String {
    // Maps each character through one of four rules chosen by its index mod 4, so a five-character
    // input uses the rules for positions 0, 1, 2, 3 and then 0 again; an empty input yields an
    // empty string.
    val builder = StringBuilder()
    val cs = s.toCharArray()
    for (i in cs.indices) {
        when (i % 4) {
            // toChar keeps only the low 16 bits of the XOR result, so only the low half of each
            // key affects the character.
            0 -> builder.append((cs[i].code xor 0x577b3).toChar())
            1 -> builder.append((cs[i].code xor 0x5a0c3fde).toChar())
            2 -> builder.append((cs[i].code xor 0xa25b3961.toInt()).toChar())
            else -> builder.append(cs[i].code.inv().toChar())
        }
    }
    // Interning makes equal results share one String instance.
    return builder.toString().intern()
}

// Decodes an obfuscated resource id.
private fun decodeResId(value: Int): Int {
    // Splits the int into four bytes, least significant first, so each can be transformed
    // separately.
    val bytes = IntArray(4)
    bytes[3] = value shr 24 and 0xff
    bytes[2] = value shr 16 and 0xff
    bytes[1] = value shr 8 and 0xff
    bytes[0] = value and 0xff
    for (j in bytes.indices) {
        // The XOR also sets high bits in each slot, but the 0xff masks when the bytes are
        // reassembled discard them, so only the key's low eight bits matter.
        bytes[j] = bytes[j] xor 0x8042ec99.toInt()
    }
    return (bytes[0] and 0xff) or ((bytes[1] and 0xff) shl 8) or ((bytes[2] and 0xff) shl 16) or ((bytes[3] and 0xff) shl 24)
}

// Decodes an obfuscated string literal used by TicketListTask.
private fun decodeTaskString(s: String): String {
    // Same four-way per-index scheme as decodeString, but with different XOR keys, so the two
    // functions give different output for the same input.
    val builder = StringBuilder()
    val cs = s.toCharArray()
    for (i in cs.indices) {
        when (i % 4) {
            0 -> builder.append((cs[i].code xor 0x48822).toChar())
            1 -> builder.append((cs[i].code xor 0x588ef3e5).toChar())
            2 -> builder.append((cs[i].code xor 0xedccc443.toInt()).toChar())
            else -> builder.append(cs[i].code.inv().toChar())
        }
    }
    return builder.toString().intern()
}

/**
 * The activity is also the Context that TicketListTask receives, and the task casts it back to
 * reach ticketAdapter and updateUI.
 */
class TicketActivity : BaseActivity() {
    /**
     * Created in head_layout with an empty list; TicketListTask replaces the list only when
     * parsing produced items.
     */
    lateinit var ticketAdapter: TicketAdapter
    private lateinit var head_bg: FrameLayout
    /**
     * The ticket list; its height is set in list_layout and may be enlarged later by updateList.
     */
    private lateinit var nodeList: ListView
    /**
     * Full-screen overlay; showLoading and hideLoading only toggle its visibility, so
     * loading_layout must run before either is called.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Zero-height view anchored to the bottom, used by updateList as the reference for where the
     * list should end.
     */
    private lateinit var bottom_line: TextView
    /**
     * Returns an empty string when the key is absent, because that is the default passed to
     * getString.
     */
    fun getLocalKV(context: Context, key: String): String{
        val preferences: SharedPreferences = context.getSharedPreferences(decodeString(""), MODE_PRIVATE)
        return preferences.getString(key,"")!!
    }
    /**
     * commit writes synchronously on the calling thread; its boolean result is ignored.
     */
    fun setLocalKV(context: Context, key: String, value: String){
        val preferences: SharedPreferences = context.getSharedPreferences(decodeString(""), MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.commit()
    }
    /**
     * Sizes are worked out in dp as fractions of the screen, then turned back into pixels with
     * applyDimension. For example, 1080x2340 px at density 3 gives 360x780 dp, so the header is
     * 0.07*780 = 54.6 dp = 163.8 px, truncated to 163.
     */
    fun head_layout(){
        val dm = resources.displayMetrics
        val phoneWidth = dm.widthPixels/dm.density
        val phoneHeight = dm.heightPixels/dm.density
        val decor: View = window.decorView
        decor.setBackgroundColor(Color.parseColor(decodeString("")))
        var context: Context = this
        this.head_bg = FrameLayout(context)
        this.head_bg.setBackgroundColor(Color.parseColor(decodeString("")))
        var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.LEFT
        var layoutWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            phoneWidth,
            dm
        ).toInt()
        layoutParams.width = layoutWidth
        var layoutHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.07).toFloat(),
            dm
        ).toInt()
        layoutParams.height = layoutHeight
        // addContentView places the header over the layout set in onCreate; later addContentView
        // calls draw above it.
        addContentView(head_bg, layoutParams)
        var backBtn = ImageView(context)
        backBtn.setImageResource(decodeResId(-426665492))
        backBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }

        })
        // The back button is square, using the header height for both sides, so its tap area
        // matches the bar.
        var backlayout = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        backlayout.gravity = Gravity.LEFT
        layoutWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.07).toFloat(),
            dm
        ).toInt()
        backlayout.width = layoutWidth
        layoutHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.07).toFloat(),
            dm
        ).toInt()
        backlayout.height = layoutHeight
        this.head_bg.addView(backBtn, backlayout)

        var titleText = TextView(context)
        titleText.setText(decodeString(""))
        titleText.setTextColor(Color.parseColor(decodeString("")))
        titleText.gravity = Gravity.CENTER
        // setTextSize with one argument uses sp, so on a 360 dp wide screen the title is 16.2 sp.
        titleText.setTextSize((phoneWidth * 0.045).toFloat())
        var textParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        var topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.toFloat(),
            dm
        ).toInt()
        textParams.topMargin = topMargin
        // A 35% left margin plus a 30% width leaves 35% on the right, so the title box sits
        // centred in the header.
        var layoutMargin: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.35).toFloat(),
            dm
        ).toInt()
        textParams.leftMargin = layoutMargin
        textParams.gravity = Gravity.LEFT
        layoutWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth * 0.30).toFloat(),
            dm
        ).toInt()
        textParams.width = layoutWidth
        layoutHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * 0.08).toFloat(),
            dm
        ).toInt()
        textParams.height = layoutHeight
        this.head_bg.addView(titleText, textParams)


        // Must exist before TicketListTask finishes, since onPostExecute writes to it.
        this.ticketAdapter = TicketAdapter(context)
        ticketAdapter.setList(ArrayList<TicketItem>(0))
    }

    fun showLines(line_str:String){
    }
    /**
     * Only request code 10087 triggers a reload, whatever the resultCode or data; other codes are
     * ignored.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?){
        if(requestCode == 10087){
            showLoading()
            TicketListTask().execute(this)
        }
    }
    /**
     * Must run before updateList, which reads both bottom_line and nodeList.
     */
    fun list_layout(){
        val dm = resources.displayMetrics
        val phoneWidth = dm.widthPixels/dm.density
        val phoneHeight = dm.heightPixels/dm.density


        var context: Context = this
        this.bottom_line = TextView(context)
        var bottom_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        bottom_params.gravity = Gravity.BOTTOM
        bottom_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneWidth).toFloat(),
            dm
        ).toInt()
        // Zero height makes bottom_line a marker whose bottom edge equals the bottom of the
        // content area.
        bottom_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.toFloat(),
            dm
        ).toInt()
        addContentView(bottom_line,bottom_params)
        this.nodeList =  ListView(context)
        this.nodeList.setDividerHeight(0)
        this.nodeList.setBackgroundColor(Color.parseColor(decodeString("")))
        var resourceId: Int = this.resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))
        var navBarResId: Int = this.resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))
        this.resources.getDimensionPixelSize(resourceId)
        // navigation bar height in dp
        var navBarHeight: Float = this.resources.getDimensionPixelSize(navBarResId) / this.resources.displayMetrics.density
        var list_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The top margin equals the header height (7% of screen height), so the list starts just
        // below the header.
        var topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
            ,(phoneHeight*0.07).toFloat(),dm
        ).toInt()
        list_params.topMargin = topMargin
        list_params.gravity = Gravity.TOP
        list_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            phoneWidth,
            dm
        ).toInt()
        // Height is the 93% left under the header minus the navigation bar height in dp. At 780 dp
        // tall with a 48 dp bar, that is 725.4 - 48 = 677.4 dp.
        list_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (phoneHeight * (0.93) - navBarHeight).toFloat(),
            dm
        ).toInt()
        addContentView(this.nodeList,list_params)
    }
    fun loading_layout(){
        val dm: DisplayMetrics = resources.displayMetrics
        val phoneWidth = dm.widthPixels / dm.density
        val phoneHeight = dm.heightPixels / dm.density

        var context: Context = this
        this.loading_node_bg = FrameLayout(context)
        this.loading_node_bg.setBackgroundResource(decodeResId(-426665490))
        // Starts hidden, and being clickable it absorbs touches while shown so the list beneath
        // cannot be tapped.
        this.loading_node_bg.setVisibility(View.GONE)
        this.loading_node_bg.setClickable(true)
        var layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER
        // Added last, so it is drawn above the header and the list.
        addContentView(this.loading_node_bg, layoutParams)
        val loadingLayout: FrameLayout = FrameLayout(context)
        loadingLayout.setBackgroundColor(Color.argb(128, 0, 0, 0))
        var loadLayoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val loadTopMargin: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0.toFloat(),
                dm
        ).toInt()
        loadLayoutParams.topMargin = loadTopMargin
        // The centred box is 50% of screen width wide and 40% of width tall; on a 360 dp screen
        // that is 180x144 dp.
        val layoutWidth: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * 0.50).toFloat(),
                dm
        ).toInt()
        loadLayoutParams.width = layoutWidth
        val layoutHeight: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * 0.40).toFloat(),
                dm
        ).toInt()
        loadLayoutParams.height = layoutHeight
        loadLayoutParams.gravity = Gravity.CENTER
        var loadingLayoutBg: GradientDrawable = GradientDrawable()
        loadingLayoutBg.setCornerRadius(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (0.02 * phoneWidth).toFloat(),
                dm
        ).toInt().toFloat())
        loadingLayoutBg.setColor(Color.parseColor(decodeString("")))
        loadingLayout.setBackground(loadingLayoutBg)
        this.loading_node_bg.addView(loadingLayout, loadLayoutParams)
        var progressBar: ProgressBar = ProgressBar(context)
        progressBar.setIndeterminate(true)
        progressBar.setIndeterminateDrawable(this.resources.getDrawable(decodeResId(-426665851)))
        val progressBarParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The negative top margin moves the centred spinner up by 5.5% of width, and the text's
        // positive 9.5% margin below moves it down, so the two stack inside the box.
        progressBarParams.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * -0.055).toFloat(),
                dm
        ).toInt()
        progressBarParams.gravity = Gravity.CENTER
        progressBarParams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * 0.150).toFloat(),
                dm
        ).toInt()
        progressBarParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * 0.150).toFloat(),
                dm
        ).toInt()
        loadingLayout.addView(progressBar, progressBarParams)
        var loadingText: TextView = TextView(context
        )
        loadingText.setText(decodeString(""))
        loadingText.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        // Text size is in sp and scales with screen height: 780 dp tall gives 11.7 sp.
        loadingText.setTextSize((phoneHeight * 0.015).toFloat())
        loadingText.gravity = Gravity.CENTER
        val textParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val topMargin: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * 0.095).toFloat(),
                dm
        ).toInt()
        textParams.topMargin = topMargin
        textParams.gravity = Gravity.CENTER
        val textWidth: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * 0.25).toFloat(),
                dm
        ).toInt()
        textParams.width = textWidth
        textParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneWidth * 0.1).toFloat(),
                dm
        ).toInt()
        loadingLayout.addView(loadingText, textParams)
    }

    fun showLoading() {
        this.loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        this.loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * setContentView must come first: the later layout methods add their views on top of this
     * content with addContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(decodeResId(-426403384))
        this.head_layout()
        this.list_layout()
        loading_layout()
        try {
            // The overlay stays visible until updateUI hides it in the task's onPostExecute.
            showLoading()
            TicketListTask().execute(this)
        } catch (e: Exception) {
            // A failure to start the task is only printed, so the overlay would then stay visible.
            ThrowableExtension.printStackTrace(e)
        }
        CommUrlApi.getMyInfoInterval(this)
        CommUrlApi.getUpdateInterval(this)
    }



    /**
     * Runs on the main thread from onPostExecute. It reattaches the adapter, notifies it, hides
     * the overlay and then adjusts the list height.
     */
    fun updateUI(){
        this.nodeList.setAdapter(this.ticketAdapter)
        Log.e(decodeString(""), decodeString("") + this.nodeList.getAdapter().getCount().toString())
        this.ticketAdapter.notifyDataSetChanged()
        hideLoading()
        updateList()
    }

    /**
     * Extends the list when the bottom marker lies below the list's bottom edge.
     * getLocationOnScreen is only used for the log lines.
     */
    fun updateList(){
        val dm = resources.displayMetrics
        val phoneWidth = dm.widthPixels/dm.density
        val phoneHeight = dm.heightPixels/dm.density
        var bottomLineLoc:IntArray= IntArray(2)
        this.bottom_line.getLocationOnScreen(bottomLineLoc)
        var nodeListLoc:IntArray = IntArray(2)
        this.nodeList.getLocationOnScreen(nodeListLoc)
        Log.e(decodeString(""), decodeString("") + bottomLineLoc.get(1) + decodeString("") + nodeListLoc.get(1))
        Log.e(decodeString(""), decodeString("") + this.bottom_line.getBottom() + decodeString("") + this.nodeList.getBottom())
        var resourceId = this.resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))
        var navBarResId = this.resources.getIdentifier(decodeString(""), decodeString(""), decodeString(""))
        this.resources.getDimensionPixelSize(resourceId)
        // navigation bar height in dp
        var navBarHeight: Float = this.resources.getDimensionPixelSize(navBarResId) / resources.displayMetrics.density
        // getBottom values are in pixels within the shared content parent, so dividing by density
        // gives the gap in dp. For example, 2200 px vs 2050 px at density 3 gives 50 dp.
        val diff = (bottom_line.getBottom() - nodeList.getBottom()) / resources.displayMetrics.density
        // A zero or negative gap leaves the layout params from list_layout in place.
        if (diff > 0) {
            var list_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            var topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                ,(phoneHeight*0.07).toFloat(),dm
            ).toInt()
            list_params.topMargin = topMargin
            list_params.gravity = Gravity.TOP
            list_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                ,phoneWidth,dm
            ).toInt()
            // Same formula as in list_layout with the gap added, so the list's bottom reaches
            // bottom_line.
            var layoutHeight: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (phoneHeight * (0.93) - navBarHeight + diff).toFloat(),
                dm
            ).toInt()
            list_params.height = layoutHeight
            nodeList.setLayoutParams(list_params)
        }
    }


    /**
     * Loads tickets off the main thread. execute must receive the TicketActivity itself as its
     * first argument, because doInBackground casts it.
     */
    class TicketListTask: AsyncTask<Context,Void,String>(){
        lateinit var context:Context
        lateinit var _this: TicketActivity
        lateinit var jsonObj: JSONObject
        /**
         * Stays null when no stored member info is found, when the response is empty or when JSON
         * parsing fails; onPostExecute then leaves the adapter's list unchanged.
         */
        var items: ArrayList<TicketItem>? = null
        fun getLocalKV(context:Context, key:String):String {
            val preferences = context.getSharedPreferences(decodeTaskString(""), Context.MODE_PRIVATE)
            return preferences.getString(key, "")!!

        }
        fun setLocalKV(context:Context, key:String, value:String) {
            val preferences = context.getSharedPreferences(decodeTaskString(""), Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString(key, value)
            editor.commit()
        }

        /**
         * Returns the raw response, or an empty string when there is nothing stored or the JSON is
         * invalid. items is filled as a side effect.
         */
        fun getTicketList(context:Context): String {
            // Reads preferences through _this, so doInBackground must set _this before calling
            // this method.
            val memberInfo = getLocalKV(_this, decodeTaskString(""))
            // With no stored member info, no network call is made.
            if (memberInfo.equals("")) {
                return ""
            }
            val result = CommUrlApi.getAction(context, memberInfo)
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                } catch (e:JSONException) {
                    e.printStackTrace()
                    return ""
                }
                // A fresh list is created only after the JSON parses, so a valid response without
                // the list key gives an empty list rather than null.
                items = ArrayList()
                Log.e(decodeTaskString(""), decodeTaskString(""))

                val listKey = decodeTaskString("")
                // The list is read only when the key is present and its string form is non-empty;
                // its value must then be a JSONArray or the cast throws.
                if (jsonObj.has(listKey)) {
                    if (jsonObj.get(listKey)
                            .toString() != ""
                    ) {
                        val orderList = jsonObj.get(listKey) as JSONArray
                        Log.e(decodeTaskString(""), decodeTaskString("") + orderList.length())
                        // For a length of 3 this visits 0, 1 and 2; for length 0 the range 0..-1
                        // is empty and items stays empty.
                        for (i in 0..orderList.length() - 1) {
                            // Each element must be a JSONObject. Any field it lacks is simply not
                            // set on the TicketItem.
                            val transInfo = orderList.get(i) as JSONObject
                            val item = TicketItem()
                            if (transInfo.has(decodeTaskString(""))) {
                                item.setId(transInfo.get(decodeTaskString("")).toString())
                            }
                            if (transInfo.has(decodeTaskString(""))) {
                                item.setOrdno(
                                    transInfo.get(decodeTaskString("")).toString()
                                )
                            }
                            if (transInfo.has(decodeTaskString(""))) {
                                item.setTime(
                                    transInfo.get(decodeTaskString("")).toString()
                                )
                            }
                            if (transInfo.has(decodeTaskString(""))) {
                                item.setStatus(
                                    transInfo.get(decodeTaskString("")).toString()
                                )
                            }
                            if (transInfo.has(decodeTaskString(""))) {
                                item.setStatustxt(
                                    transInfo.get(decodeTaskString(""))
                                        .toString()
                                )
                            }
                            if (transInfo.has(decodeTaskString(""))) {
                                item.setRela_money(
                                    transInfo.get(decodeTaskString(""))
                                        .toString()
                                )
                            }
                            if (transInfo.has(decodeTaskString(""))) {
                                item.setDespt(
                                    transInfo.get(decodeTaskString("")).toString()
                                )
                            }
                            Log.e(decodeTaskString(""), decodeTaskString("") + i)
                            items!!.add(item)
                        }
                    }
                }
            }
            // The returned string is not used by onPostExecute, which only reads items.
            return result
        }

        override fun onPreExecute(){

        }

        /**
         * Runs on a background thread; only params[0] is used.
         */
        override fun doInBackground(vararg params:Context):String{
            context = params[0]
            _this = context as TicketActivity
            return getTicketList(context)
        }
        /**
         * Runs on the main thread after doInBackground, so it may change the adapter and views.
         */
        override fun onPostExecute(result:String){
            // A null items value, from a missing key, an empty response or a parse error, keeps
            // the adapter's current list, which is empty at first.
            items?.let { _this.ticketAdapter.setList(it) }
            _this.updateUI()
        }
    }

    /**
     * The empty override means the system back action does nothing here; only the header's back
     * button calls finish.
     */
    override fun onBackPressed() {
    }
}
