/*
 * Wraps the device list under the devices key and defaults to an empty list.
 */
package com.renlebex.app.models

data class MeshStatusResponse(
    val devices: List<Device> = emptyList()
)
