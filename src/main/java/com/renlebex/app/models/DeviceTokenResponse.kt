/*
 * Wraps a single token string from a response, which defaults to an empty string.
 */
package com.renlebex.app.models

data class DeviceTokenResponse(
    val token: String = ""
)
