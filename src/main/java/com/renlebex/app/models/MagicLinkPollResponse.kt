/*
 * Poll result made of a verified flag and an optional token, defaulting to false and null.
 */
package com.renlebex.app.models

data class MagicLinkPollResponse(
    val verified: Boolean = false,
    val token: String? = null
)
