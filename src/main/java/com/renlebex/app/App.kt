package com.renlebex.app

// Whether the support chat SDK was initialised in this process (SplashActivity initialises it once).
@Volatile
private var initElva = false

fun isInitElva(): Boolean {
    return initElva
}

fun setInitElva(value: Boolean) {
    initElva = value
}
