/*
 * Reply with a virtual IP and a listen port, mapped from snake_case keys, where the port defaults
 * to 51820.
 */
package com.renlebex.app.models

import com.google.gson.annotations.SerializedName

data class MeshJoinResponse(
    @SerializedName("virtual_ip") val virtualIP: String = "",
    @SerializedName("listen_port") val listenPort: Int = 51820
)
