// Stand-in for the desugar runtime's ThrowableExtension (com.google.devtools.build.android.desugar.runtime), which no registry serves.
package com.google.devtools.build.android.desugar.runtime

object ThrowableExtension {
    @JvmStatic
    fun printStackTrace(t: Throwable) {
        t.printStackTrace()
    }
}
