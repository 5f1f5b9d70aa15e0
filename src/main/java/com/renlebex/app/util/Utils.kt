/*
 * Small shared helpers. The one here copies plain text to the system clipboard.
 */
package com.renlebex.app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object Utils {
    // Puts the text on the clipboard.
    fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "text" is only the clip's label, not its content. The new clip replaces whatever was on
        // the clipboard before.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }
}
