/*
 * Shows a web page below a custom header bar. onCreate sets a base layout, then head_layout adds a
 * header strip 7% of the screen tall with a back image and an optional title, then a WebView is
 * added that starts below the header and fills the other 93%, and the intent's URL is loaded into
 * it. Both the header and the WebView are added with addContentView, so they sit over the layout
 * from setContentView, which has to run first. The WebViewClient callbacks write mIsPageLoading,
 * and shouldOverrideUrlLoading reads it to decide who performs a navigation.
 */
package com.renlebex.app.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class WebActivity : BaseActivity() {

    /**
     * Set true when a load starts (in onPageStarted or after an explicit loadUrl) and false in
     * onPageFinished; shouldOverrideUrlLoading reads it on each navigation.
     */
    private var mIsPageLoading = false
    /**
     * Assigned only in head_layout, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var headBg: FrameLayout

    /**
     * Builds the header in code; it must run after setContentView, because addContentView needs a
     * window content area to add to.
     */
    fun head_layout() {

        // decodeString here resolves to the companion's version. A missing extra gives null, and
        // null != "" is true, so the titled branch runs in that case too.
        var title = intent.getStringExtra(decodeString("").intern())
        // Dividing by density gives dp. With applyDimension(DIP) below, this converts back to
        // roughly the pixel size: 1080 px at density 3 is 360 dp, which becomes 1080 px again.
        val screenWidthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        window.decorView.setBackgroundColor(Color.parseColor(decodeString("").intern()))

        headBg = FrameLayout(this)
        if (title != "") {
            headBg.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        } else {
            headBg.setBackgroundColor(Color.parseColor(decodeString("").intern()))
        }
        // Both dimensions are replaced below, so the WRAP_CONTENT values passed here are never
        // used.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenWidthDp, resources.displayMetrics
        ).toInt()
        // Header height is 7% of the screen height. For example, 2340 px at density 3 is 780 dp,
        // times 0.07 is 54.6 dp, which is 163.8 px and truncates to 163.
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()

        // Adds the header alongside the existing content instead of replacing it.
        addContentView(headBg, params)

        val iv = ImageView(this)
        // This decodeInt call sits outside the listener object, so it resolves to the companion's
        // version and gives a drawable resource id.
        iv.setImageResource(decodeInt(-159282692))
        iv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Closes this activity. The image acts as the header's back control.
                finish()
            }

            // Decodes an obfuscated integer constant.
            private fun decodeInt(i: Int): Int {
                val bytes = IntArray(4)
                bytes[3] = i shr 24 and 0xff
                bytes[2] = i shr 16 and 0xff
                bytes[1] = i shr 8 and 0xff
                bytes[0] = i and 0xff
                for (j in bytes.indices) {
                    bytes[j] = bytes[j] xor 0x13e74ed9
                }
                return (bytes[0] and 0xff) or ((bytes[1] and 0xff) shl 8) or
                        ((bytes[2] and 0xff) shl 16) or ((bytes[3] and 0xff) shl 24)
            }

            // Decodes an obfuscated string constant.
            private fun decodeString(s: String): String {
                val builder = StringBuilder()
                val cs = s.toCharArray()
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].code xor 0x37e8f).toChar())
                        1 -> builder.append((cs[i].code xor 0x582d899e).toChar())
                        2 -> builder.append((cs[i].code xor 0x52c1ec26).toChar())
                        else -> builder.append(cs[i].code.inv().toChar())
                    }
                }
                return builder.toString()
            }
        })

        val iv_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        iv_params.gravity = Gravity.LEFT
        // The icon is square, with each side equal to the header height, so it fills the header's
        // left end.
        iv_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()
        iv_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()

        headBg.addView(iv, iv_params)

        // Uses the same test as the header colour above, so the title appears only with the titled
        // colour.
        if (title != "") {
            val textView = TextView(this)
            textView.text = title
            textView.setTextColor(Color.parseColor(decodeString("").intern()))
            // The TextView textSize setter takes sp, so 780 dp of screen height gives 19.5 sp.
            textView.textSize = (screenHeightDp * 0.025).toFloat()
            textView.gravity = Gravity.CENTER
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.LEFT
            // The title box spans the full header width, so Gravity.CENTER centres the text across
            // the whole bar and over the icon.
            layoutParams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, screenWidthDp, resources.displayMetrics
            ).toInt()
            layoutParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), resources.displayMetrics
            ).toInt()

            headBg.addView(textView, layoutParams)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sets the base layout, using a resource id from the companion decodeInt. head_layout and
        // the WebView are then layered over it.
        setContentView(decodeInt(-159020584))
        head_layout()
        val myWebView = WebView(this)

        val screenWidthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screenHeightDp = resources.displayMetrics.heightPixels / resources.displayMetrics.density


        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.LEFT
        // The top margin matches the header height, so the WebView starts right below the header
        // bar.
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, screenWidthDp, resources.displayMetrics
        ).toInt()
        // 93% of the height. With 2340 px at density 3 this truncates to 2176 px, and with the
        // header's 163 px the two fill 2339 of the 2340 px.
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenHeightDp * 0.93).toFloat(), resources.displayMetrics
        ).toInt()
        addContentView(myWebView, params)

        myWebView.settings.javaScriptEnabled = true

        myWebView.setWebViewClient(object : WebViewClient() {
            // While a page is loading, returns false so the WebView loads the URL itself.
            // Otherwise it calls loadUrl on the same view, marks loading and returns true. In both
            // cases the URL opens inside this WebView and not in another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // decodeString calls inside this object resolve to the object's own decodeString,
                // not the companion's.
                Log.e(decodeString("").intern(), decodeString("").intern() + url)
                if (mIsPageLoading) {
                    return false
                }
                Log.e(decodeString("").intern(), decodeString("").intern() + url)
                myWebView.loadUrl(url)
                mIsPageLoading = true
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mIsPageLoading = true
                Log.e(decodeString("").intern(), decodeString("").intern() + url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                mIsPageLoading = false
                Log.e(decodeString("").intern(), decodeString("").intern() + url)
            }

            // Decodes an obfuscated string constant.
            private fun decodeString(s: String): String {
                val builder = StringBuilder()
                val cs = s.toCharArray()
                // Each character is XORed with one of three keys, chosen by index mod 4, and every
                // fourth character is bitwise inverted instead. toChar keeps only the low 16 bits,
                // so higher key bits have no effect.
                for (i in cs.indices) {
                    when (i % 4) {
                        0 -> builder.append((cs[i].code xor 0x52650).toChar())
                        1 -> builder.append((cs[i].code xor 0x59efa0fd).toChar())
                        2 -> builder.append((cs[i].code xor 0xe37ecb27.toInt()).toChar())
                        else -> builder.append(cs[i].code.inv().toChar())
                    }
                }
                return builder.toString()
            }

            // Decodes an obfuscated integer constant.
            private fun decodeInt(i: Int): Int {
                val bytes = IntArray(4)
                bytes[3] = i shr 24 and 0xff
                bytes[2] = i shr 16 and 0xff
                bytes[1] = i shr 8 and 0xff
                bytes[0] = i and 0xff
                for (j in bytes.indices) {
                    bytes[j] = bytes[j] xor 0x64100927
                }
                return (bytes[0] and 0xff) or ((bytes[1] and 0xff) shl 8) or
                        ((bytes[2] and 0xff) shl 16) or ((bytes[3] and 0xff) shl 24)
            }
        })

        // decodeString here is outside the client object, so it uses the companion's version.
        val web_url = intent.getStringExtra(decodeString("").intern())
        // The intent must carry this extra. If it is missing, !! throws NullPointerException
        // before anything loads.
        myWebView.loadUrl(web_url!!)
    }

    companion object {
        // Decodes an obfuscated string constant.
        private fun decodeString(s: String): String {
            val builder = StringBuilder()
            val cs = s.toCharArray()
            // Uses the same index-mod-4 scheme with different keys, so text made for the client's
            // decodeString would give different output here.
            for (i in cs.indices) {
                when (i % 4) {
                    0 -> builder.append((cs[i].code xor 0x5d520).toChar())
                    1 -> builder.append((cs[i].code xor 0x5a33c8a1).toChar())
                    2 -> builder.append((cs[i].code xor 0x3a2ce1e9).toChar())
                    else -> builder.append(cs[i].code.inv().toChar())
                }
            }
            return builder.toString()
        }

        // Decodes an obfuscated integer constant such as a resource id.
        private fun decodeInt(i: Int): Int {
            // bytes[0] is the lowest byte of i and bytes[3] the highest. They are reassembled in
            // that same order below.
            val bytes = IntArray(4)
            bytes[3] = i shr 24 and 0xff
            bytes[2] = i shr 16 and 0xff
            bytes[1] = i shr 8 and 0xff
            bytes[0] = i and 0xff
            // Each byte is XORed with the whole key, but the masks in the return keep only 8 bits.
            // Only the key's low byte matters, so an input of 0 yields that low byte in all four
            // positions, and running the result through again restores the input.
            for (j in bytes.indices) {
                bytes[j] = bytes[j] xor 0xcecc8b89.toInt()
            }
            return (bytes[0] and 0xff) or ((bytes[1] and 0xff) shl 8) or
                    ((bytes[2] and 0xff) shl 16) or ((bytes[3] and 0xff) shl 24)
        }
    }
}
