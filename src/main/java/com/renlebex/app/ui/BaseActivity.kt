package com.renlebex.app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import com.renlebex.app.MainActivity

// The base of the View-based screens: whether MainActivity runs, and the display metrics the screens read.
open class BaseActivity : AppCompatActivity() {

    // Activity.getDisplay() is taken, so the getter gets another JVM name; Kotlin code still reads it as `display`.
    @get:JvmName("getDisplayMetrics")
    val display: DisplayMetrics
        get() = resources.displayMetrics

    val dm: DisplayMetrics
        get() = resources.displayMetrics

    override fun onCreate(savedInstanceState: Bundle?) {
        watchMain(application)
        super.onCreate(savedInstanceState)
    }

    fun isRunningMain(): Boolean {
        return mainCount > 0
    }

    companion object : Application.ActivityLifecycleCallbacks {
        private var watched: Application? = null
        private var mainCount = 0

        // Counts the MainActivity instances between their creation and destruction, once per application.
        private fun watchMain(app: Application) {
            if (watched === app) return
            watched?.unregisterActivityLifecycleCallbacks(this)
            watched = app
            mainCount = 0
            app.registerActivityLifecycleCallbacks(this)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is MainActivity) mainCount++
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (activity is MainActivity) mainCount--
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
