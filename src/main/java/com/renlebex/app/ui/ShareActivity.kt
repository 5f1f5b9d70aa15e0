/*
 * Builds a sharing screen entirely in code: the user's code, a QR image of a stored share link,
 * share-rule text, tip text, and a button that copies share text to the clipboard. onCreate lays
 * out the header, the body and a loading overlay. It then draws the QR from values already saved
 * in preferences, shows the overlay and starts InfoTask. InfoTask fetches fresh data off the main
 * thread through CommUrlApi, then on the main thread hides the overlay and calls updateQR again.
 * Views that updateQR refills are kept in lateinit fields, and share_url remembers the last link
 * encoded so the QR bitmap is rebuilt only when that link changes. Sizes are fractions of the
 * screen measured in dp.
 */
package com.renlebex.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.renlebex.app.R

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File

import org.json.JSONObject

/**
 * Views are added with addContentView on top of the activity_share layout, so each later call
 * draws above the earlier ones. Positions come from top and left margins on
 * FrameLayout.LayoutParams rather than from relative layout rules.
 */
class ShareActivity : BaseActivity() {
    /**
     * Assigned in layout_init and given a new bitmap by updateQR, so layout_init must run before
     * updateQR. A lateinit field read before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var qrcodeView: ImageView
    /**
     * Shows a stored value; it is set once when built and again on every updateQR.
     */
    private lateinit var myCode: TextView
    /**
     * Starts with no text; updateQR fills it by joining two stored rule values with decoded fixed
     * pieces.
     */
    private lateinit var myShare: TextView
    private lateinit var head_bg: FrameLayout
    /**
     * Full-screen overlay built by loading_layout; showLoading and hideLoading only flip its
     * visibility, so both need loading_layout to have run first.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Holds HTML-formatted tip text from preferences; tapping it opens FreeActivity.
     */
    private lateinit var buyTips: TextView

    private var api_share: String? = null
    /**
     * The link most recently encoded into qrcodeView. It starts empty, so the first updateQR that
     * finds a non-empty stored link always draws. If the stored link is also empty, the two
     * compare equal and no bitmap is generated.
     */
    private var share_url: String = ""

    /**
     * Reads a string from a private SharedPreferences file whose name is decoded at call time. A
     * missing key, or a null stored value, comes back as an empty string, and callers test for
     * that.
     */
    fun getLocalKV(context: Context, key: String): String {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences(decodeString("").intern(), Context.MODE_PRIVATE)
        return sharedPreferences.getString(key,"") ?: ""
    }

    /**
     * commit() writes to disk synchronously on the calling thread and returns a success flag,
     * which is dropped here; a failed write is not reported.
     */
    fun setLocalKV(context: Context, key: String, value: String ){
        val editor = context.getSharedPreferences(decodeString("").intern(), Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun reqPermission(context: Context){
            // Only the first decoded permission is checked, but two are requested together under
            // request code 1. The grant result comes back through the activity's permission-result
            // callback.
            val result = ContextCompat.checkSelfPermission(this,decodeString("").intern())
            if (result != PackageManager.PERMISSION_GRANTED){
                Log.e(decodeString("").intern(),decodeString("").intern())
                ActivityCompat.requestPermissions(this,
                    arrayOf(decodeString("").intern(),decodeString("").intern()),
                    1)
            }
    }
    fun head_layout(){
        // Each layout method turns pixel sizes into dp by dividing by density. applyDimension with
        // COMPLEX_UNIT_DIP multiplies by density again, so a fraction of deviceWidth gives that
        // fraction of the screen in pixels.
        val deviceWidth = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val deviceHeight = resources.displayMetrics.heightPixels/resources.displayMetrics.density

        this@ShareActivity.window.decorView.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        head_bg= FrameLayout(this@ShareActivity)
        head_bg.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        var headLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headLP.gravity = Gravity.LEFT
        // Example: a 1080 px wide screen at density 3 is 360 dp, and 360 dp converts back to 1080
        // px, so the header spans the full width.
        headLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, deviceWidth.toFloat(), resources.displayMetrics).toInt()
        // The header is 7% of the screen height. On a 2340 px screen at density 3, that is 780 dp
        // × 0.07 = 54.6 dp, which becomes 163 px after truncation.
        headLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.07).toFloat(), resources.displayMetrics).toInt()
        addContentView(head_bg, headLP)

        // The back icon is a square whose side matches the header height. Tapping it finishes this
        // activity and returns to the previous screen.
        var back_img = ImageView(this@ShareActivity)
        back_img.setImageResource(R.drawable.icon_back)
        back_img.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                this@ShareActivity.finish()
            }

        })
        var backLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        backLP.gravity = Gravity.LEFT
        backLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.02).toFloat(), resources.displayMetrics).toInt()
        backLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.07).toFloat(), resources.displayMetrics).toInt()
        backLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.07).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(back_img,backLP)

        var title_txt = TextView(this@ShareActivity)
        title_txt.setText(decodeString("").intern())
        title_txt.setTextColor(Color.parseColor(decodeString("").intern()))
        title_txt.setGravity(Gravity.CENTER)
        // setTextSize with one argument uses sp, so the title scales with screen width. A 360 dp
        // screen gives 360 × 0.055 = 19.8 sp.
        title_txt.setTextSize((deviceWidth * 0.055).toFloat())
        var titleLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0).toFloat(), resources.displayMetrics).toInt()
        // A 35% left margin plus a 30% width leaves 35% on the right, which centres the title box
        // horizontally.
        titleLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.35).toFloat(), resources.displayMetrics).toInt()
        titleLP.gravity = Gravity.LEFT
        titleLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.3).toFloat(), resources.displayMetrics).toInt()
        titleLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.08).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(title_txt,titleLP)
    }

    /**
     * Builds a dimmed overlay that starts GONE and is clickable, so while it is visible taps do
     * not reach the views beneath it. onCreate calls this last so the overlay is added after, and
     * draws above, every other view.
     */
    fun loading_layout(){
        val deviceWidth = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val deviceHeight = resources.displayMetrics.heightPixels/resources.displayMetrics.density

        loading_node_bg= FrameLayout(this@ShareActivity)
        // An alpha of 160 out of 255 dims the screen by about 63% black.
        loading_node_bg.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node_bg.setVisibility(View.GONE)
        loading_node_bg.setClickable(true)
        var loading_node_bgLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loading_node_bgLP.gravity = Gravity.CENTER
        addContentView(loading_node_bg, loading_node_bgLP)

        // The centred box is a square 24% of the screen width on a side. Its corners are rounded
        // by a GradientDrawable that replaces the plain colour set just before.
        var loadingbg = FrameLayout(this@ShareActivity)
        loadingbg.setBackgroundColor(Color.argb(160,0,0,0))
        loadingbg.setClickable(true)
        loadingbg.setVisibility(View.VISIBLE)
        var loadingbgLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loadingbgLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0).toFloat(), resources.displayMetrics).toInt()
        loadingbgLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.24).toFloat(), resources.displayMetrics).toInt()
        loadingbgLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.24).toFloat(), resources.displayMetrics).toInt()
        loadingbgLP.gravity = Gravity.CENTER
        var shape = GradientDrawable()
        shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        shape.setColor(Color.parseColor(decodeString("").intern()))
        loadingbg.setBackground(shape)
        loading_node_bg.addView(loadingbg, loadingbgLP)

        var loadingbar = ImageView(this@ShareActivity)
        loadingbar.setBackgroundResource(R.drawable.loading)
        var loadingLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        loadingLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0).toFloat(), resources.displayMetrics).toInt()
        loadingLP.gravity = Gravity.CENTER
        loadingLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        loadingLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        // The spinner rotates about its own centre (pivot 0.5, 0.5 relative to itself), one full
        // turn every 500 ms, repeating until the view is removed.
        var animation= RotateAnimation(0F, 360F,Animation.RELATIVE_TO_SELF,0.5F,Animation.RELATIVE_TO_SELF,0.5F)
        animation.setDuration(500)
        animation.setRepeatCount(Animation.INFINITE)
        animation.fillAfter = true
        loadingbar.startAnimation(animation)
        loadingbg.addView(loadingbar, loadingLP)

        var loadingText = TextView(this@ShareActivity)
        loadingText.setText(decodeString("").intern())
        loadingText.setTextColor(Color.rgb(255, 255, 255))
        loadingText.setTextSize((deviceHeight * 0.015).toFloat())
        loadingText.setGravity(Gravity.CENTER)
        var loadingtextLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With CENTER gravity, FrameLayout still adds the full top margin to the centred position.
        // The label therefore sits 9.5% of the width below centre, just under the spinner, whose
        // half-height is 5%.
        loadingtextLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.095).toFloat(), resources.displayMetrics).toInt()
        loadingtextLP.gravity = Gravity.CENTER
        loadingtextLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.25).toFloat(), resources.displayMetrics).toInt()
        loadingtextLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        loadingbg.addView(loadingText, loadingtextLP)
    }

    fun showLoading(){
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * Builds the body: a card, a label-and-code row, a framed QR image, rule text, a copy button
     * and tip text. It stores the views that updateQR later refills in fields.
     */
    fun layout_init(){
        val deviceWidth = resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val deviceHeight = resources.displayMetrics.heightPixels/resources.displayMetrics.density

        var mynode = TextView(this@ShareActivity)
        mynode.setText(decodeString("").intern())
        mynode.setSingleLine()
        mynode.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        mynode.setTextColor(Color.parseColor(decodeString("").intern()))
        mynode.setTextSize((deviceWidth.toFloat() * 0.055).toFloat())
        mynode.setGravity(Gravity.CENTER)
        var mynodeLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mynodeLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.03).toFloat(), resources.displayMetrics).toInt()
        mynodeLP.gravity = Gravity.CENTER_HORIZONTAL
        mynodeLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.32).toFloat(), resources.displayMetrics).toInt()
        mynodeLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.07).toFloat(), resources.displayMetrics).toInt()

        var myshare_bg = TextView(this@ShareActivity)
        myshare_bg.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        var myshare_bgLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        myshare_bgLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.1).toFloat(), resources.displayMetrics).toInt()
        myshare_bgLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.05).toFloat(), resources.displayMetrics).toInt()
        myshare_bgLP.gravity = Gravity.LEFT
        myshare_bgLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.9).toFloat(), resources.displayMetrics).toInt()
        myshare_bgLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.08).toFloat(), resources.displayMetrics).toInt()
        var shape = GradientDrawable()
        shape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.03).toFloat(), resources.displayMetrics).toInt().toFloat())
        shape.setColor(Color.parseColor(decodeString("").intern()))
        myshare_bg.setBackground(shape)


        // The card starts 10% down the screen, is inset 5% from the left, is 90% wide and is 50%
        // of the height tall. The views after it are positioned on screen coordinates to land
        // inside this area.
        var share_bg = FrameLayout(this@ShareActivity)
        share_bg.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        var share_bgLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        share_bgLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.1).toFloat(), resources.displayMetrics).toInt()
        share_bgLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.05).toFloat(), resources.displayMetrics).toInt()
        share_bgLP.gravity = Gravity.LEFT
        share_bgLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.9).toFloat(), resources.displayMetrics).toInt()
        share_bgLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.5).toFloat(), resources.displayMetrics).toInt()
        var share_bgShape = GradientDrawable()
        share_bgShape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.03).toFloat(), resources.displayMetrics).toInt().toFloat())
        share_bgShape.setColor(Color.parseColor(decodeString("").intern()))
        share_bg.setBackground(share_bgShape)
        addContentView(share_bg, share_bgLP)

        // The label fills 30% to 53% of the width and the code value fills 53% to 88%. Both share
        // the same top margin so they read as one row.
        var codetext = TextView(this@ShareActivity)
        codetext.setText(decodeString("").intern())
        codetext.setSingleLine()
        codetext.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        codetext.setTextColor(Color.parseColor(decodeString("").intern()))
        codetext.setTextSize((deviceWidth.toFloat() * 0.04).toFloat())
        codetext.setGravity(Gravity.LEFT)
        var codetextLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        codetextLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.12).toFloat(), resources.displayMetrics).toInt()
        codetextLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.3).toFloat(), resources.displayMetrics).toInt()
        codetextLP.gravity = Gravity.LEFT
        codetextLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.23).toFloat(), resources.displayMetrics).toInt()
        codetextLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.03).toFloat(), resources.displayMetrics).toInt()
        addContentView(codetext, codetextLP)

        myCode = TextView(this@ShareActivity)
        // Shows the cached value straight away; updateQR replaces it once InfoTask has refreshed
        // preferences.
        myCode.setText(CommUrlApi.getLocalKV(this@ShareActivity,decodeString("").intern()))
        myCode.setSingleLine()
        myCode.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        myCode.setTextColor(Color.parseColor(decodeString("").intern()))
        myCode.setTextSize((deviceHeight * 0.02).toFloat())
        myCode.setGravity(Gravity.LEFT)
        myCode.getPaint().setFakeBoldText(true)
        var myCodeLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        myCodeLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.12).toFloat(), resources.displayMetrics).toInt()
        myCodeLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.53).toFloat(), resources.displayMetrics).toInt()
        myCodeLP.gravity = Gravity.LEFT
        myCodeLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.35).toFloat(), resources.displayMetrics).toInt()
        myCodeLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.03).toFloat(), resources.displayMetrics).toInt()
        addContentView(myCode, myCodeLP)


        // The left margin 0.5·width − 0.13·height centres a square 0.26·height wide. Example: 360
        // × 780 dp gives 180 − 101.4 = 78.6 dp, and 78.6 + 101.4 = 180, the centre.
        var qrcode_bg = FrameLayout(this@ShareActivity)
        qrcode_bg.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        var qrcode_bgLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qrcode_bgLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.16).toFloat(), resources.displayMetrics).toInt()
        qrcode_bgLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth*0.5-deviceHeight*0.13).toFloat(), resources.displayMetrics).toInt()
        qrcode_bgLP.gravity = Gravity.LEFT
        qrcode_bgLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.26).toFloat(), resources.displayMetrics).toInt()
        qrcode_bgLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.26).toFloat(), resources.displayMetrics).toInt()
        var qrcode_bgShape = GradientDrawable()
        qrcode_bgShape.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.03).toFloat(), resources.displayMetrics).toInt().toFloat())
        qrcode_bgShape.setColor(Color.parseColor(decodeString("").intern()))
        qrcode_bg.setBackground(qrcode_bgShape)
        addContentView(qrcode_bg, qrcode_bgLP)

        // The image is 0.24·height square, placed at top 0.17 and left 0.5·width − 0.12·height.
        // That leaves a border of 1% of the height on every side inside the 0.26 frame that starts
        // at 0.16.
        qrcodeView = ImageView(this@ShareActivity)
        qrcodeView.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        var qrcodeLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        qrcodeLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.17).toFloat(), resources.displayMetrics).toInt()
        qrcodeLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth*0.5-deviceHeight*0.12).toFloat(), resources.displayMetrics).toInt()
        qrcodeLP.gravity = Gravity.LEFT
        qrcodeLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.24).toFloat(), resources.displayMetrics).toInt()
        qrcodeLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.24).toFloat(), resources.displayMetrics).toInt()

        addContentView(qrcodeView, qrcodeLP)
        // Outline clipping exists only from API 21. Below that, the QR image keeps square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Rounded corners for the QR code image
            qrcodeView.setOutlineProvider(object: ViewOutlineProvider(){
                override fun getOutline(view: View?, outline: Outline?) {
                    var rect = Rect();
                    view!!.setClipToOutline(true);
                    // Uses the bounds of the background drawable, which is why a background colour
                    // is set on this view. Without one, background would be null and the !! would
                    // throw.
                    view!!.background.copyBounds(rect);
                    outline!!.setRoundRect(rect, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.03).toFloat(), resources.displayMetrics).toInt().toFloat());
                }
            })
            qrcodeView.setClipToOutline(true);
        }

        // Begins empty because the rule values are only read in updateQR.
        myShare = TextView(this@ShareActivity)
        myShare.setText("")
        myShare.setSingleLine()
        myShare.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        myShare.setTextColor(Color.parseColor(decodeString("").intern()))
        myShare.setTextSize((deviceHeight * 0.02).toFloat())
        myShare.setGravity(Gravity.CENTER_HORIZONTAL)
        var myShareLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Placed below the QR image, which ends at 0.17 + 0.24 = 0.41 of the height.
        myShareLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.45).toFloat(), resources.displayMetrics).toInt()
        myShareLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.0).toFloat(), resources.displayMetrics).toInt()
        myShareLP.gravity = Gravity.LEFT
        myShareLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth).toFloat(), resources.displayMetrics).toInt()
        myShareLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.08).toFloat(), resources.displayMetrics).toInt()
        addContentView(myShare, myShareLP)

        // The button box spans 35% to 65% of the width. Tapping it copies text assembled from
        // preferences at tap time, not at layout time.
        var shareBTN = TextView(this@ShareActivity)
        shareBTN.setText(decodeString("").intern())
        shareBTN.setSingleLine()
        shareBTN.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        shareBTN.setTextColor(Color.parseColor(decodeString("").intern()))
        shareBTN.setTextSize((deviceWidth * 0.05).toFloat())
        shareBTN.setGravity(Gravity.CENTER)
        var shareBTNLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        shareBTNLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.51).toFloat(), resources.displayMetrics).toInt()
        shareBTNLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.35).toFloat(), resources.displayMetrics).toInt()
        shareBTNLP.gravity = Gravity.LEFT
        shareBTNLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.3).toFloat(), resources.displayMetrics).toInt()
        shareBTNLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        var share_btn_bg = GradientDrawable()
        share_btn_bg.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.01).toFloat(), resources.displayMetrics).toInt().toFloat())
        share_btn_bg.setColor(Color.parseColor(decodeString("").intern()))
        shareBTN.setBackground(share_btn_bg)
        shareBTN.setOnClickListener(object: View.OnClickListener {

            override fun onClick(view: View) {
                // Both values are read fresh on each tap, so the latest refresh by InfoTask is
                // what gets copied.
                var shareTxt = this@ShareActivity.getLocalKV(this@ShareActivity,decodeClickString("").intern())
                var shareTxtURL = this@ShareActivity.getLocalKV(this@ShareActivity,decodeClickString("").intern())
                val clipboardManager = getSystemService(decodeClickString("").intern()) as ClipboardManager
                // The clip text is the link, then a decoded separator, then the share text. After
                // the copy, an alert from CommUrlApi.build_alert confirms it, with an empty
                // callback.
                val clipData= ClipData.newPlainText(decodeClickString("").intern(), shareTxtURL + decodeClickString("").intern() + shareTxt)
                clipboardManager.setPrimaryClip(clipData)
                CommUrlApi.build_alert(this@ShareActivity, decodeClickString("").intern(), String.format(decodeClickString("").intern()), decodeClickString("").intern(), { })
            }

            // Decodes an obfuscated string literal
            private fun decodeClickString(s: String): String {
                // Character index mod 4 picks the transform: XOR with one of three constants, or a
                // bitwise inversion. toChar keeps only the low 16 bits, so only the low 16 bits of
                // each constant affect the result.
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x24cb6).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x569efa8a).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0x43c92a61).toChar())
                        else -> builder.append(cs[i].toInt().inv().toChar())
                    }
                }
                return builder.toString()
            }

        })
        addContentView(shareBTN, shareBTNLP)

        // Multi-line tip text. setLineSpacing's first argument is extra spacing in pixels, here 1%
        // of the screen height in dp used directly as pixels.
        buyTips = TextView(this@ShareActivity)
        buyTips.setTextColor(Color.parseColor(decodeString("").intern()))
        buyTips.setTextSize((deviceHeight.toFloat() * 0.018).toFloat())
        buyTips.setSingleLine(false)
        buyTips.setGravity(Gravity.LEFT)
        buyTips.setLineSpacing((deviceHeight * 0.01).toFloat(), 1.0f)
        var buyTipsLP = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buyTipsLP.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.65).toFloat(), resources.displayMetrics).toInt()
        buyTipsLP.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth*0.05).toFloat(), resources.displayMetrics).toInt()
        buyTipsLP.gravity = Gravity.LEFT
        buyTipsLP.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceWidth * 0.9).toFloat(), resources.displayMetrics).toInt()
        buyTipsLP.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight * 0.12).toFloat(), resources.displayMetrics).toInt()
        addContentView(buyTips, buyTipsLP)
        // Opens FreeActivity on each tap; the current screen stays on the back stack.
        buyTips.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                var intent = Intent(this@ShareActivity, FreeActivity::class.java)
                startActivity(intent)
            }

        })

    }

    /**
     * Refreshes the views from preferences. It is called once from onCreate with cached values and
     * again from InfoTask.onPostExecute after a refresh.
     */
    fun updateQR(){
        val deviceHeight = resources.displayMetrics.heightPixels/resources.displayMetrics.density

        myCode.setText(CommUrlApi.getLocalKV(this@ShareActivity,decodeString("").intern()))
        // The link is read through this class's own getLocalKV, whereas the other values here come
        // from CommUrlApi.getLocalKV.
        var KVShare_url = getLocalKV(this@ShareActivity,decodeString("").intern())
        // The QR bitmap is sized in pixels to match qrcodeView's layout size, so it maps one to
        // one without scaling.
        var qrWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.24).toFloat(), resources.displayMetrics).toInt()
        var qrHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (deviceHeight*0.24).toFloat(), resources.displayMetrics).toInt()
        // Skips regeneration when the link is unchanged, which avoids re-encoding and allocating a
        // new bitmap each time updateQR runs.
        if (share_url != KVShare_url) {
            // The path is the external storage directory, a decoded folder name and the link
            // itself as the file name, joined with the platform separator.
            var jpgFile = Environment.getExternalStorageDirectory().toString() + File.separator + decodeString("").intern() + File.separator + KVShare_url

            val logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.qr_logo)
            qrcodeView.setImageBitmap(QRCodeUtil.createQRImage(KVShare_url,qrWidth,qrHeight,logoBitmap,jpgFile))
        }
        // Recorded even when no bitmap was built, so the next call compares against the newest
        // stored link.
        share_url = KVShare_url
        var KVShareRule1 = CommUrlApi.getLocalKV(this@ShareActivity,decodeString("").intern())
        var KVShareRule2 = CommUrlApi.getLocalKV(this@ShareActivity,decodeString("").intern())
        myShare.setText(decodeString("").intern() + KVShareRule1 + decodeString("").intern() + KVShareRule2 + decodeString("").intern())

        var KVBuyTips = CommUrlApi.getLocalKV(this@ShareActivity,decodeString("").intern())
        // The two-argument Html.fromHtml exists from API 24. Older devices use the single-argument
        // form, which is deprecated in newer releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            buyTips.setText(Html.fromHtml(KVBuyTips, Html.FROM_HTML_MODE_COMPACT))
        } else {
            buyTips.setText(Html.fromHtml(KVBuyTips))
        }
    }
    /**
     * A nested class with no implicit outer reference, so the activity arrives as the execute
     * argument. Passing anything other than a ShareActivity fails the cast in doInBackground with
     * a ClassCastException.
     */
    class InfoTask: AsyncTask<Context, Void,String> (){
        lateinit var context: Context
        lateinit var _this: ShareActivity
        override fun onPreExecute() {}
        override fun doInBackground(vararg params: Context): String {
            context = params[0]
            _this = context as ShareActivity
            // A non-empty stored value selects getUserInfo and updateUserInfo; otherwise getInfo
            // and updateInfo run. Either branch writes a decoded key and value only when the
            // response is non-empty.
            var isCardNo = CommUrlApi.getLocalKV(context, decodeTaskString("").intern())
            var resText = ""
            if (isCardNo != ""){
                resText = CommUrlApi.getUserInfo(context)
                if (resText != ""){
                    CommUrlApi.updateUserInfo(context, resText)
                    CommUrlApi.setLocalKV(context,decodeTaskString("").intern(),decodeTaskString("").intern())
                }
            }else{
                resText = CommUrlApi.getInfo(context)
                if (resText != ""){
                    CommUrlApi.updateInfo(context, resText)
                    CommUrlApi.setLocalKV(context,decodeTaskString("").intern(),decodeTaskString("").intern())
                }
            }
            // Returns an empty string when the CommUrlApi call returned one. onPostExecute treats
            // that as "no fresh data".
            return resText
        }
        /**
         * Runs on the main thread. It always hides the overlay and always calls updateQR, so after
         * a failed fetch the screen still shows the cached values. A successful fetch also stores
         * one more decoded flag first.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result != ""){
                CommUrlApi.setLocalKV(context,decodeTaskString("").intern(),decodeTaskString("").intern())
            }
            _this.updateQR()
        }
        lateinit var jsonObj: JSONObject

        companion object {
            // Decodes an obfuscated string literal
            private fun decodeTaskString(s: String): String {
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x493af).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x58905083).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0xef731ba6.toInt()).toChar())
                        else -> builder.append(cs[i].toInt().inv().toChar())
                    }
                }
                return builder.toString()
            }
        }
    }
    /**
     * Static QR helpers reached through the companion object, with no access to activity state.
     */
    class QRCodeUtil {
        companion object {
            /**
             * Encodes content as a QR bit matrix, paints it into an ARGB bitmap and overlays the
             * logo. If anything throws, it returns the logo bitmap itself instead.
             */
            fun createQRImage(
                content: String, widthPix: Int, heightPix: Int,
                logoBm: Bitmap, filePath: String
            ): Bitmap {
                try {
                    // 配置参数
                    val hints = HashMap<EncodeHintType, Any>()
                    // Error-correction level H lets roughly 30% of the code be damaged and still
                    // decode, which leaves room for the logo covering its centre. A margin of 0
                    // removes the quiet zone around the code.
                    hints[EncodeHintType.CHARACTER_SET] = decodeQrString("").intern()
                    hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
                    hints[EncodeHintType.MARGIN] = 0

                    // QRCodeWriter scales the modules up to the requested size. If the requested
                    // size is smaller than the code needs, the matrix is larger and the loops
                    // below copy only its top-left part. Empty content makes encode throw, which
                    // ends in the catch.
                    val bitMatrix = QRCodeWriter().encode(
                        content, BarcodeFormat.QR_CODE, widthPix,
                        heightPix, hints
                    )
                    // Row-major layout: pixel (x, y) sits at y·widthPix + x. For example, with a
                    // width of 500, (3, 2) is index 1003.
                    val pixels = IntArray(widthPix * heightPix)
                    for (y in 0 until heightPix) {
                        for (x in 0 until widthPix) {
                            if (bitMatrix!!.get(x, y)) {
                                pixels[y * widthPix + x] = Color.BLACK
                            } else {
                                pixels[y * widthPix + x] = Color.WHITE
                            }
                        }
                    }
                    Log.e(decodeQrString("").intern(), "" + widthPix)
                    Log.e(decodeQrString("").intern(), "" + heightPix)
                    var bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
                    // The stride equals widthPix, matching the row-major fill above.
                    bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)

                    bitmap = addLogo(bitmap, logoBm)

                    return bitmap
                } catch (e: Exception) {
                    e.printStackTrace()
                    return logoBm
                }

            }

            /**
 * 在二维码中间添加Logo图案
 */
            fun addLogo(src: Bitmap, logo: Bitmap): Bitmap {
                val srcWidth = src.getWidth()
                val srcHeight = src.getHeight()
                val logoWidth = logo.getWidth()
                val logoHeight = logo.getHeight()

                // A zero-sized logo would make the float scale infinite, so the plain QR bitmap is
                // returned instead.
                if (logoWidth == 0 || logoHeight == 0) {
                    return src
                }

                //logo大小为二维码整体大小的1/5
                val scaleFactor = srcWidth * 1.0f / 5 / logoWidth
                var bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
                try {
                    val canvas = Canvas(bitmap)
                    canvas.drawBitmap(src, 0f, 0f, null)
                    // Scaling about the bitmap centre, then drawing the logo centred at its
                    // natural size, leaves it centred. Example: on a 500 px QR, a 200 px logo
                    // drawn at 150..350 with scale 0.5 ends at 200..300, which is 100 px, a fifth
                    // of 500.
                    canvas.scale(scaleFactor, scaleFactor, srcWidth / 2f, srcHeight / 2f)
                    canvas.drawBitmap(
                        logo, (srcWidth - logoWidth) / 2f, (srcHeight - logoHeight) / 2f,
                        null
                    )

                    canvas.save()
                    canvas.restore()
                } catch (e: Exception) {
                    bitmap = null
                    e.stackTrace
                }

                return bitmap
            }

            // Decodes an obfuscated string literal
            private fun decodeQrString(s: String): String {
                // Same index-mod-4 scheme as the other decoders, with constants of its own. It is
                // private to the companion object, so only QRCodeUtil uses it.
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].toInt() xor 0x506a7).toChar())
                        1 -> builder.append((cs[i].toInt() xor 0x59e26e74).toChar())
                        2 -> builder.append((cs[i].toInt() xor 0xd58136f5.toInt()).toChar())
                        else -> builder.append(cs[i].toInt().inv().toChar())
                    }
                }
                return builder.toString()
            }
        }
    }
    /**
     * Order matters. setContentView must come first because addContentView needs a content parent.
     * loading_layout comes after the body so its overlay covers it. updateQR then shows cached
     * values before the overlay appears and InfoTask starts the background refresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        this.head_layout()
        this.layout_init()
        this.loading_layout()
        updateQR()
        showLoading();
        InfoTask().execute(this@ShareActivity)
        CommUrlApi.getUpdateInterval(this@ShareActivity)


    }

    companion object {
        // Decodes an obfuscated string literal
        private fun decodeString(s: String): String {
            // Character index mod 4 picks XOR with one of three constants or a bitwise inversion.
            // Only the low 16 bits of each constant survive the toChar conversion.
            val builder = StringBuilder()
            val cs = s.toCharArray()
            for (i in cs.indices) {
                when (i % 4) {
                    0 -> builder.append((cs[i].toInt() xor 0x4560f).toChar())
                    1 -> builder.append((cs[i].toInt() xor 0x587fd561).toChar())
                    2 -> builder.append((cs[i].toInt() xor 0xb8f43309.toInt()).toChar())
                    else -> builder.append(cs[i].toInt().inv().toChar())
                }
            }
            return builder.toString()
        }
    }
}
