/*
 * Displays a shell command's output in a scrolling text view, with a menu action that copies it to
 * the clipboard. onCreate calls logcat(), which shows a progress bar and runs the command on a
 * background thread. The command's words are built by decodeString, which transforms each
 * character by its position. The output is read in full and then handed to the UI thread, which
 * fills the text view and hides the bar.
 */
package com.renlebex.app.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import com.renlebex.app.R
import com.renlebex.app.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LogcatActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logcat)
        title = getString(R.string.logcat)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        logcat()
    }

    private fun logcat() {
        val wait_view = findViewById<android.widget.ProgressBar>(R.id.pb_waiting)
        wait_view.visibility = android.view.View.VISIBLE
        doAsync {
            // A linked set keeps insertion order but drops repeated entries, so the argument array
            // can hold fewer than six words.
            val cmd = linkedSetOf(
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern(),
                decodeString("").intern()
            )
            val process = Runtime.getRuntime().exec(cmd.toTypedArray())
            // Blocks until the process closes standard output; standard error is not read.
            val msg = process.inputStream.bufferedReader().use { it.readText() }
            process.destroy()

            // Views may only be touched on the main thread.
            uiThread {
                val tv_logcat = findViewById<TextView>(R.id.tv_logcat)

                tv_logcat.text = msg
                tv_logcat.movementMethod = ScrollingMovementMethod()

                wait_view.visibility = android.view.View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_logcat, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.copy_all -> {
                // Copies whatever the view holds, which is the layout's initial text if loading
                // has not finished.
                Utils.setClipboard(this, findViewById<TextView>(R.id.tv_logcat).text.toString())
                Toast.makeText(this, R.string.info_copy_text, Toast.LENGTH_SHORT).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

// Decodes an obfuscated string constant.
private fun decodeString(s: String): String {
    val builder = StringBuilder()
    val chars = s.toCharArray()
    for (i in chars.indices) {
        // Index modulo four picks the transform, e.g. index 5 uses the second XOR constant; toChar
        // keeps the low 16 bits.
        when (i % 4) {
            0 -> builder.append((chars[i].code xor 0x44e40).toChar())
            1 -> builder.append((chars[i].code xor 0x587eeca4).toChar())
            2 -> builder.append((chars[i].code xor 0xb8a00419.toInt()).toChar())
            else -> builder.append(chars[i].code.inv().toChar())
        }
    }
    return builder.toString()
}
