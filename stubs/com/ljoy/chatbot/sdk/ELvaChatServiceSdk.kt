// Stand-in for the support chat SDK (com.ljoy.chatbot.sdk), which can't be had: it records the init call and does nothing else.
package com.ljoy.chatbot.sdk

import android.app.Activity

object ELvaChatServiceSdk {
    // The arguments of each init call, in order.
    val initCalls = ArrayList<List<Any>>()

    @JvmStatic
    fun init(activity: Activity, key: String, domain: String, appId: String) {
        initCalls.add(listOf(activity, key, domain, appId))
    }
}
