/*
 * Builds a FAQ screen entirely in code: a header bar with a back image and title, a list whose
 * question rows expand to show an answer when tapped, and a dimmed loading overlay. onCreate runs
 * head_layout, list_layout and loading_layout in that order, then shows the overlay and starts a
 * FaqListTask. The task reads a stored string from shared preferences, passes it to
 * CommUrlApi.getAction off the main thread, and parses the JSON reply into FaqItem rows. Back on
 * the main thread it hands the rows to listAdapter and calls updateUI, which attaches the adapter,
 * hides the overlay and lets updateList stretch the list down to the bottom_line marker.
 * listAdapter is shared state between the activity and the task, and it exists only after
 * head_layout has run.
 */
package com.renlebex.app.ui

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.renlebex.app.R

import java.util.ArrayList

/**
 * All lateinit view fields are assigned by the three layout methods, so any method that touches
 * them needs onCreate to have called those methods first, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
class FaqActivity : BaseActivity() {
    private lateinit var
            head_bg: android.widget.FrameLayout;
    private lateinit var
            loading_node_bg: android.widget.FrameLayout;
    private lateinit var
            /**
             * The adapter is only set on this list in updateUI, so until the first FaqListTask
             * finishes the list shows nothing and no item clicks can arrive.
             */
            nodeList: android.widget.ListView;
    lateinit
    /**
     * Not private so FaqListTask.onPostExecute can push parsed rows into it; head_layout creates
     * it with an empty list.
     */
    var listAdapter: com.renlebex.app.ui.FaqAdapter;
    private lateinit var
            /**
             * Zero-height view pinned to the bottom of the content frame; updateList uses its
             * bottom edge as the point the list should reach.
             */
            bottom_line: android.widget.TextView;

    /**
     * Returns the default "" when the key is absent; the preferences file name comes from the same
     * expression used in setLocalKV, so the two read and write the same file.
     */
    public fun getLocalKV(context: android.content.Context, key: String): String {
        val localkv =
            context.getSharedPreferences(decodeStr(""), android.content.Context.MODE_PRIVATE);
        return localkv.getString(key, "");
    }

    public fun setLocalKV(
        context: android.content.Context,
        key: String,
        value: String
    ) {
        val localkv =
            context.getSharedPreferences(decodeStr(""), android.content.Context.MODE_PRIVATE);
        val editor = localkv.edit();
        editor.putString(key, value);
        // commit writes to storage synchronously before returning; its boolean result is ignored.
        editor.commit();
        return;
    }


    public fun head_layout(): Unit {
        val _this = this;
        // sw and sh are the screen width and height in dp (pixels divided by density); every size
        // below is a fraction of them converted back to pixels by applyDimension. Example: 1080 x
        // 2340 px at density 3 gives sw = 360 and sh = 780, so the header height sh * 0.07 = 54.6
        // dp becomes 163 px after toInt.
        val sw = _this.getResources().getDisplayMetrics().widthPixels
            .toFloat() / _this.getResources().getDisplayMetrics().density;
        val sh = _this.getResources().getDisplayMetrics().heightPixels
            .toFloat() / _this.getResources().getDisplayMetrics().density;

        // 设置窗口范围色
        val view = _this.getWindow().getDecorView();
        view.setBackgroundColor(android.graphics.Color.parseColor(decodeStr("")));


        // 顶层布局
        val layout_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // addContentView places the header on top of the activity_faq layout instead of replacing
        // it; the bar spans the full width and 7% of the height.
        _this.head_bg = android.widget.FrameLayout(_this);
        _this.head_bg.setBackgroundColor(android.graphics.Color.parseColor(decodeStr("")));
        layout_params.gravity = Gravity.LEFT;
        layout_params.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, sw, _this.getResources().getDisplayMetrics()).toInt();
        layout_params.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.07).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        _this.addContentView(_this.head_bg, layout_params);

        // back
        val back_p = android.widget.ImageView(_this);
        back_p.setImageResource(R.drawable.back1);
        back_p.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?): Unit {
                _this.finish();
            }
        });
        val back_p_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        back_p_params.gravity = Gravity.LEFT;
        // Width and height both use the header height, so the back image is a square filling the
        // bar's height at its left edge.
        back_p_params.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.07).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        back_p_params.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.07).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        _this.head_bg.addView(back_p, back_p_params);

        // 标题文字
        val title_text = android.widget.TextView(_this);
        title_text.setText(decodeStr(""));
        title_text.setTextColor(android.graphics.Color.parseColor(decodeStr("")));
        title_text.setGravity(android.view.Gravity.CENTER);
        // setTextSize takes sp here, so on a 360 dp wide screen the title is 360 * 0.045 = 16.2
        // sp.
        title_text.setTextSize((sw * 0.045).toFloat());
        val title_text_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        title_text_params.topMargin =
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        // A 35% left margin plus a 30% width leaves 35% on each side, which centres the title
        // horizontally.
        title_text_params.leftMargin =
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.35).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        title_text_params.gravity = Gravity.LEFT;
        title_text_params.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.3).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        title_text_params.height =
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.08).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        _this.head_bg.addView(title_text, title_text_params);


        // 初始化列表
        _this.listAdapter = com.renlebex.app.ui.FaqAdapter(_this);
        _this.listAdapter.setList(ArrayList<com.renlebex.app.ui.FaqItem>(0));
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?): Unit {
        val _this = this;
        // Only this request code triggers a reload: the overlay is shown and a new FaqListTask is
        // started, since an AsyncTask instance can execute only once. Any other code is ignored.
        if (requestCode == 10087) {
            _this.showLoading();
            com.renlebex.app.ui.FaqActivity.FaqListTask().execute(_this);
        }
    }

    public fun list_layout(): Unit {
        val _this = this;
        val sw = _this.getResources().getDisplayMetrics().widthPixels
            .toFloat() / _this.getResources().getDisplayMetrics().density;
        val sh = _this.getResources().getDisplayMetrics().heightPixels
            .toFloat() / _this.getResources().getDisplayMetrics().density;

        // 底线
        val bottom_line_lparam = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        _this.bottom_line = android.widget.TextView(_this);
        bottom_line_lparam.gravity = Gravity.BOTTOM;
        bottom_line_lparam.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, sw, _this.getResources().getDisplayMetrics()).toInt();
        // Zero dp high, so the view is invisible and only marks the bottom edge of the content
        // frame.
        bottom_line_lparam.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 0.toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        _this.addContentView(_this.bottom_line, bottom_line_lparam);

        // 列表
        _this.nodeList = android.widget.ListView(_this);
        _this.nodeList.setBackgroundColor(android.graphics.Color.parseColor(decodeStr("")));
        _this.nodeList.setOnItemClickListener(object : android.widget.AdapterView.OnItemClickListener {
            override fun onItemClick(
                aView: android.widget.AdapterView<*>?,
                view: android.view.View?,
                index: Int,
                id: Long
            ): Unit {

                val clicked: Any =
                    _this.nodeList.getItemAtPosition(index) ?: throw kotlin.TypeCastException(decodeStr(""));
                val faqItem = clicked as com.renlebex.app.ui.FaqItem;
                // Only rows with region 1 toggle; getList gives that region to every question row
                // it parses.
                if (faqItem.region == 1) {
                    // State 0 means collapsed: the question is marked 1 and a new row with the
                    // same q and a is inserted directly below it. Tapping again sets 0 and removes
                    // the row at index + 1. The pairing relies on an expanded question's answer
                    // sitting right after it. Example: questions at 0, 1 and 2; tapping 1 inserts
                    // the answer at 2 and pushes the old row 2 to 3; tapping 1 again deletes
                    // position 2.
                    if (faqItem.state == 0) {
                        // insert
                        val adp = _this.nodeList.getAdapter() ?: throw kotlin.TypeCastException(decodeStr(""));
                        val faqAdapter = adp as com.renlebex.app.ui.FaqAdapter;

                        faqItem.state = 1;

                        val answerRow = com.renlebex.app.ui.FaqItem();
                        answerRow.q = faqItem.q;
                        answerRow.a = faqItem.a;

                        faqAdapter.addData(index + 1, answerRow);

                        // Tells the ListView to re-read the adapter so the inserted row appears;
                        // the delete branch does the same.
                        faqAdapter.notifyDataSetChanged();
                    } else {
                        // delete
                        val adp = _this.nodeList.getAdapter() ?: throw kotlin.TypeCastException(decodeStr(""));
                        val faqAdapter = adp as com.renlebex.app.ui.FaqAdapter;

                        faqItem.state = 0;
                        faqAdapter.delData(index + 1);

                        faqAdapter.notifyDataSetChanged();
                    }
                }

            }

            // Decodes an obfuscated string literal.
            private fun decodeStr(s: String): String {
                val builder = StringBuilder()
                val cs = s.toCharArray()
                // Positions 0, 1 and 2 of each group of four characters are XORed with their own
                // constant, and position 3 is bitwise inverted; toChar keeps only the low 16 bits.
                // A five-character input uses the first constant again for its fifth character.
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x43d48).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x587334c5).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0x874ea9b7.toInt()).toChar())
                        else -> builder.append(cs[i].toInt().inv().toChar())
                    }
                }
                return builder.toString()
            }
        });

        // Both resource ids are looked up by name at run time; if a name is not found
        // getIdentifier returns 0, and getDimensionPixelSize then throws
        // Resources.NotFoundException. bottom_H is converted to dp so it can be subtracted from
        // the list height below.
        val resourceId1 = _this.getResources().getIdentifier(decodeStr(""), decodeStr(""), decodeStr(""));
        val resourceId2 = _this.getResources().getIdentifier(decodeStr(""), decodeStr(""), decodeStr(""));
        val status_H = _this.getResources().getDimensionPixelSize(resourceId1).toFloat();
        val bottom_H = _this.getResources().getDimensionPixelSize(resourceId2).toFloat() / _this.getResources().getDisplayMetrics().density;

        val nodeList_param = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nodeList_param.topMargin =
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.07).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        nodeList_param.gravity = Gravity.TOP;
        nodeList_param.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, sw, _this.getResources().getDisplayMetrics()).toInt();
        // The list starts under the header through its 7% top margin and takes the remaining 93%
        // of the height minus bottom_H. Example: sh = 780 and bottom_H = 48 give 725.4 - 48 =
        // 677.4 dp.
        nodeList_param.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.93 - bottom_H).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        _this.addContentView(_this.nodeList, nodeList_param);



    }

    public fun loading_layout(): Unit {
        val _this = this;
        val sw = _this.getResources().getDisplayMetrics().widthPixels
            .toFloat() / _this.getResources().getDisplayMetrics().density;
        val sh = _this.getResources().getDisplayMetrics().heightPixels
            .toFloat() / _this.getResources().getDisplayMetrics().density;

        // 顶层布局
        _this.loading_node_bg = android.widget.FrameLayout(_this);
        // Full-screen black at alpha 160 of 255, hidden at first; making it clickable lets it
        // absorb taps while loading, so they don't reach the list underneath.
        _this.loading_node_bg.setBackgroundColor(android.graphics.Color.argb(160, 0, 0, 0));
        _this.loading_node_bg.setVisibility(View.GONE);
        _this.loading_node_bg.setClickable(true);
        val top_layout_params = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        top_layout_params.gravity = Gravity.CENTER;
        // Added after the header and list, so it draws above both.
        _this.addContentView(_this.loading_node_bg, top_layout_params);

        // loading 框
        val frm = android.widget.FrameLayout(_this);
        frm.setBackgroundColor(android.graphics.Color.argb(128, 0, 0, 0));
        val frm_param = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        frm_param.topMargin =
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        // These width and height assignments override the MATCH_PARENT values, giving a centred
        // box 50% by 40% of the screen width.
        frm_param.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.5).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        frm_param.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.4).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        frm_param.gravity = Gravity.CENTER;
        val frm_lay = android.graphics.drawable.GradientDrawable();
        frm_lay.setCornerRadius(
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.02).toFloat(), _this.getResources().getDisplayMetrics()).toInt().toFloat()
        ); // 设置背景圆角半径
        frm_lay.setColor(android.graphics.Color.parseColor(decodeStr(""))); // 设置背景颜色
        // setBackground replaces the argb colour set earlier with this rounded drawable.
        frm.setBackground(frm_lay);
        _this.loading_node_bg.addView(frm, frm_param);


        // 转轮
        val progBar = android.widget.ProgressBar(_this);
        progBar.setIndeterminate(true);
        progBar.setIndeterminateDrawable(_this.getResources().getDrawable(R.drawable.loading));
        val progBar_param = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        progBar_param.topMargin =
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * -0.055).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        progBar_param.gravity = Gravity.CENTER;
        progBar_param.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.15).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        progBar_param.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.15).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        frm.addView(progBar, progBar_param);


        // 文字
        val tips = android.widget.TextView(_this);
        tips.setText(decodeStr(""));
        tips.setTextColor(android.graphics.Color.rgb(255, 255, 255));
        // Text size follows the screen height: sh = 780 gives 11.7 sp.
        tips.setTextSize((sh * 0.015).toFloat());
        tips.setGravity(android.view.Gravity.CENTER);
        val tips_param = android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        tips_param.topMargin =
            android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.095).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        tips_param.gravity = Gravity.CENTER;
        tips_param.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.25).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        tips_param.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sw * 0.1).toFloat(), _this.getResources().getDisplayMetrics()).toInt();
        frm.addView(tips, tips_param);

    }

    /**
     * showLoading and hideLoading need loading_layout to have run first, because they use
     * loading_node_bg.
     */
    public fun showLoading(): Unit {
        loading_node_bg.setVisibility(View.VISIBLE);
    }

    public fun hideLoading(): Unit {
        loading_node_bg.setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread from onPostExecute. It rebinds the list to listAdapter, hides the
     * overlay, and then lets updateList measure the views.
     */
    fun updateUI(): Unit {
        nodeList.setAdapter(this.listAdapter);
        Log.e(decodeStr(""), decodeStr("") + nodeList.getAdapter().getCount().toString());
        listAdapter.notifyDataSetChanged();

        hideLoading();
        updateList();
    }

    /**
     * Compares the bottom edges of bottom_line and nodeList in pixels. If the marker lies lower,
     * the gap in dp is added to the list height. Example: a 90 px gap at density 3 adds 30 dp,
     * giving sh * 0.93 - bottom_H + 30. A gap of zero or less leaves the layout as it is, and
     * before the first layout pass both getBottom values are 0.
     */
    fun updateList(): Unit {
        val sw = this.getResources().getDisplayMetrics().widthPixels
            .toFloat() / this.getResources().getDisplayMetrics().density;
        val sh = this.getResources().getDisplayMetrics().heightPixels
            .toFloat() / this.getResources().getDisplayMetrics().density;

        val bottom_line_loc = IntArray(2);
        bottom_line.getLocationOnScreen(bottom_line_loc);
        val nodeList_loc = IntArray(2);
        nodeList.getLocationOnScreen(nodeList_loc);
        Log.e(decodeStr(""), decodeStr("") + bottom_line_loc[1] + decodeStr("") + nodeList_loc[1]);
        Log.e(
            decodeStr(""),
            decodeStr("") + bottom_line.getBottom() + decodeStr("") + nodeList.getBottom()
        );

        val resourceId1 = this.getResources().getIdentifier(decodeStr(""), decodeStr(""), decodeStr(""));
        val resourceId2 = this.getResources().getIdentifier(decodeStr(""), decodeStr(""), decodeStr(""));
        val status_H = this.getResources().getDimensionPixelSize(resourceId1).toFloat();
        val bottom_H = this.getResources().getDimensionPixelSize(resourceId2).toFloat() / this.getResources().getDisplayMetrics().density;

        // Both views sit directly in the same content frame, so their getBottom values share one
        // coordinate origin and can be subtracted.
        val diff = bottom_line.getBottom() - nodeList.getBottom();
        val diff_dp = diff.toFloat() / this.getResources().getDisplayMetrics().density;
        if (diff_dp > 0) {
            val nodeList_param = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            nodeList_param.topMargin =
                android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.07).toFloat(), this.getResources().getDisplayMetrics()).toInt();
            nodeList_param.gravity = Gravity.TOP;
            nodeList_param.width = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, sw, this.getResources().getDisplayMetrics()).toInt();
            nodeList_param.height = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, (sh * 0.93 - bottom_H + diff_dp).toFloat(), this.getResources().getDisplayMetrics()).toInt();
            nodeList.setLayoutParams(nodeList_param);
        }
    }

    /**
     * setContentView must come first so the later addContentView calls stack on top of it.
     * loading_layout must run before showLoading uses the overlay. Exceptions thrown while
     * starting the task are printed, and the CommUrlApi calls below still run.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?): Unit {
        val _this = this;
        super.onCreate(savedInstanceState);
        _this.setContentView(R.layout.activity_faq);

        _this.head_layout();
        _this.list_layout();
        _this.loading_layout();

        try {
            _this.showLoading();
            com.renlebex.app.ui.FaqActivity.FaqListTask().execute(_this);
        } catch (e: java.lang.Exception) {
            e.printStackTrace();
        }

        CommUrlApi.getMyInfoInterval(_this);
        CommUrlApi.getUpdateInterval(_this);

    }

    // 屏蔽返回键
    override fun onBackPressed() {
    }

    public fun showLines(line_str: String): Unit {
    }

    companion object {
        // Decodes an obfuscated string literal.
        private fun decodeStr(s: String): String {
            val builder = StringBuilder()
            val cs = s.toCharArray()
            for (i in cs.indices) {
                when (i % 4) {
                    0 -> builder.append((cs[i].toInt() xor 0x5459c).toChar())
                    1 -> builder.append((cs[i].toInt() xor 0x59fcd281).toChar())
                    2 -> builder.append((cs[i].toInt() xor 0x168392e7).toChar())
                    else -> builder.append(cs[i].toInt().inv().toChar())
                }
            }
            return builder.toString()
        }
    }

    /**
     * A nested class, not inner, so it gets the activity through the execute argument. That
     * argument must be a FaqActivity, or the cast in doInBackground throws ClassCastException.
     * getList runs on a background thread; onPostExecute runs on the main thread.
     */
    class FaqListTask : android.os.AsyncTask<android.content.Context, java.lang.Void, String>() {

        public lateinit var context: Context;
        public lateinit var _this: FaqActivity;
        lateinit var jsonObj: org.json.JSONObject;
        /**
         * Stays null unless a non-empty reply parses as JSON; onPostExecute replaces the adapter's
         * rows only when it is non-null.
         */
        var items: ArrayList<FaqItem>? = null

        /**
         * Same logic as the activity's helper, but the file name comes from this class's own
         * decodeStr, whose constants differ from the activity's.
         */
        public fun getLocalKV(context: android.content.Context, key: String): String {
            val localkv =
                context.getSharedPreferences(decodeStr(""), android.content.Context.MODE_PRIVATE);
            return localkv.getString(key, "");
        }

        public fun setLocalKV(
            context: android.content.Context,
            key: String,
            value: String
        ) {
            val localkv =
                context.getSharedPreferences(decodeStr(""), android.content.Context.MODE_PRIVATE);
            val editor = localkv.edit();
            editor.putString(key, value);
            editor.commit();
            return;
        }

        /**
         * Uses _this, which doInBackground sets before calling this method. An empty stored value
         * returns "" without a request, and so does a reply that is not valid JSON; in both cases
         * items stays null. An empty reply returns "" with items left null. The returned string
         * reaches onPostExecute, which does not use it.
         */
        public fun getList(context: Context): String {
            val cacheContent =
                this.getLocalKV(_this, decodeStr(""));
            if (cacheContent == "") {
                return "";
            }
            val res = CommUrlApi.getAction(context, cacheContent);
            if (res.length > 0) {
                try {
                    jsonObj = org.json.JSONObject(res);
                } catch (e: org.json.JSONException) {
                    e.printStackTrace();
                    return "";
                }

                items = ArrayList();

                Log.e(decodeStr(""), decodeStr(""));
                // The key must exist and its string form must not be empty. Its value is then cast
                // to JSONArray, and any other type throws ClassCastException on the background
                // thread.
                if (jsonObj.has(decodeStr("")) &&
                    jsonObj.get(decodeStr("")).toString() != ""
                ) {
                    val array: org.json.JSONArray = (jsonObj.get(decodeStr(""))) as org.json.JSONArray;
                    Log.e(decodeStr(""), decodeStr("") + array.length());

                    // When the array is empty, 0..-1 is an empty range, so items stays an empty
                    // list, and onPostExecute then clears the adapter.
                    for (i in 0..array.length() - 1) {
                        val item: org.json.JSONObject = (array.get(i)) as org.json.JSONObject;

                        val faq = FaqItem()
                        // Every parsed row is a question row with region 1, which the click
                        // handler needs before it will expand it. q and a are set only when their
                        // keys are present.
                        faq.region = 1;

                        if (item.has(decodeStr(""))) {
                            faq.q = item.get(decodeStr("")).toString();
                        }
                        if (item.has(decodeStr(""))) {
                            faq.a = item.get(decodeStr("")).toString();
                        }
                        items!!.add(faq);
                    }
                }
            }
            return res;
        }

        override fun doInBackground(vararg params: Context): String {
            this.context = params[0];
            // _this and context are the same object; getList reads _this, so this assignment must
            // come before the call.
            this._this = this.context as FaqActivity;
            return this.getList(params[0]);
        }

        override fun onPostExecute(result: String) {
            // updateUI is always called, so the overlay is hidden even when nothing was fetched
            // and the old rows remain.
            items?.let { _this.listAdapter.setList(it) };
            _this.updateUI();
        }

        override fun onPreExecute() {
        }

        companion object {
            // Decodes an obfuscated string literal.
            private fun decodeStr(s: String): String {
                val builder = StringBuilder()
                val cs = s.toCharArray()
                // Same position-by-position scheme as the activity's helpers, but with different
                // constants, so the same input gives a different result here.
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x32bcf).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x58109020).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0xeab45283.toInt()).toChar())
                        else -> builder.append(cs[i].toInt().inv().toChar())
                    }
                }
                return builder.toString()
            }
        }
    }

}
