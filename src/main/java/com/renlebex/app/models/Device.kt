/*
 * One mesh device read from JSON, where SerializedName maps the snake_case keys and text fields
 * default to empty strings.
 */
package com.renlebex.app.models

import com.google.gson.annotations.SerializedName

data class Device(
    val id: String = "",
    val name: String = "",
    @SerializedName("virtual_ip") val virtualIP: String = "",
    @SerializedName("is_online") val isOnline: Boolean = false,
    val os: String? = null,
    @SerializedName("wg_public_key") val wgPublicKey: String? = null
)
