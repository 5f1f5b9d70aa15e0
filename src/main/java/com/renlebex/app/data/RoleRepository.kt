package com.renlebex.app.data

import com.google.gson.Gson
import com.renlebex.app.api.APIClient

/** The account's domains on the mesh server, each optionally routed to one device. */
class RoleRepository(private val api: APIClient) {
    private val gson = Gson()

    suspend fun addDomain(domain: String, registrar: String, deviceId: String?): Domain =
        gson.fromJson(api.call("POST", "domains", Domain(domain, registrar, deviceId)), Domain::class.java)

    suspend fun listDomains(): List<Domain> =
        gson.fromJson(api.call("GET", "domains"), Array<Domain>::class.java).toList()
}
