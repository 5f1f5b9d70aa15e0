package com.renlebex.app.data

import com.google.gson.annotations.SerializedName

data class Domain(
    val name: String = "",
    val registrar: String = "",
    @SerializedName("device_id") val deviceId: String? = null
)
