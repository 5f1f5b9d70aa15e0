// Stand-in for the mesh coordination server, which can't be had: a small working server on the JDK's
// HttpServer with its state in memory. The "mail" is the magic link it prints (and keeps in `mail`).
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class MeshServer {
    private class Refused(val code: Int, message: String) : Exception(message)
    private class Dev(val id: String, val email: String, val name: String, val os: String?, val token: String) {
        var ip: String? = null
        var seen = 0L
    }
    private class Dom(val email: String, val name: String, val registrar: String, val deviceId: String?)

    private val gson = Gson()
    private var server: HttpServer? = null
    /** The last magic link mailed to each email. */
    val mail = HashMap<String, String>()
    private val links = HashMap<String, String>()         // one-time link code -> email
    private val verified = HashMap<String, String>()      // email -> account token, once a link was opened
    private val deviceTokens = HashMap<String, String>()  // device token -> email
    private val devices = ArrayList<Dev>()
    private val domains = ArrayList<Dom>()
    private var nextIp = 1

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { route(ex) }
        } catch (e: Refused) {
            e.code to mapOf("error" to e.message)
        } catch (e: Exception) {
            400 to mapOf("error" to "bad request")
        }
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val req = if (ex.requestMethod == "POST") gson.fromJson(ex.requestBody.reader(), JsonObject::class.java) ?: JsonObject() else JsonObject()
        fun field(name: String) = req.get(name)?.takeIf { !it.isJsonNull }?.asString
        return when (ex.requestMethod + " " + ex.requestURI.path.trim('/')) {
            "POST auth/magic-link" -> {
                mailLink(email(field("email")))
                200 to mapOf("sent" to true)
            }
            "GET auth/verify" -> {
                val email = links.remove(ex.requestURI.query?.substringAfter("code=")) ?: throw Refused(404, "unknown or used link")
                verified.getOrPut(email) { UUID.randomUUID().toString() }
                200 to mapOf("verified" to true, "email" to email)
            }
            "POST auth/magic-link/poll" -> {
                val email = email(field("email"))
                if (email !in mail) throw Refused(404, "no magic link was sent to $email")
                200 to (verified[email]?.let { mapOf("verified" to true, "token" to it) } ?: mapOf("verified" to false))
            }
            "POST auth/device-token" -> {
                val email = verified.entries.firstOrNull { it.value == field("token") }?.key ?: throw Refused(401, "invalid or unverified token")
                val token = UUID.randomUUID().toString()
                deviceTokens[token] = email
                200 to mapOf("token" to token)
            }
            "POST devices" -> {
                val email = account(ex)
                val name = field("name")?.takeIf { it.isNotBlank() } ?: throw Refused(400, "device name required")
                val dev = Dev("dev-${devices.size + 1}", email, name, field("os"), bearer(ex)!!)
                dev.seen = System.currentTimeMillis()
                devices.add(dev)
                200 to json(dev)
            }
            "POST mesh/join" -> {
                val email = account(ex)
                val dev = devices.firstOrNull { it.id == field("device_id") && it.email == email } ?: throw Refused(404, "unknown device")
                // One address per device out of 100.64.0.0/10.
                val ip = dev.ip ?: "100.${64 + (nextIp shr 16)}.${(nextIp shr 8) and 255}.${nextIp and 255}".also { nextIp++ }
                dev.ip = ip
                200 to mapOf("virtual_ip" to ip, "listen_port" to 51820)
            }
            "GET mesh/status" -> {
                val email = account(ex)
                200 to mapOf("devices" to devices.filter { it.email == email }.map { json(it) })
            }
            "POST auth/request" -> {
                val email = email(field("email"))
                // An email verified before gets its token at once; otherwise a link is mailed.
                val token = verified[email] ?: return mailLink(email).let { 200 to mapOf("sent" to true) }
                200 to mapOf("token" to token)
            }
            "POST auth/poll" -> {
                val email = email(field("email"))
                if (email !in mail && email !in verified) throw Refused(404, "no login request for $email")
                200 to (verified[email]?.let { mapOf("token" to it) } ?: mapOf("status" to "pending"))
            }
            "GET domains" -> {
                val email = account(ex)
                200 to domains.filter { it.email == email }.map { mapOf("name" to it.name, "registrar" to it.registrar, "device_id" to it.deviceId) }
            }
            "POST domains" -> {
                val email = account(ex)
                val name = field("name")?.takeIf { it.isNotBlank() } ?: throw Refused(400, "domain is required")
                domains.add(Dom(email, name, field("registrar") ?: "", field("device_id")))
                200 to mapOf("name" to name, "registrar" to (field("registrar") ?: ""), "device_id" to field("device_id"))
            }
            else -> throw Refused(404, "not found")
        }
    }

    private fun email(value: String?): String {
        val email = value?.trim()?.lowercase() ?: ""
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refused(400, "invalid email address")
        return email
    }

    private fun mailLink(email: String) {
        val code = UUID.randomUUID().toString()
        links[code] = email
        val link = "http://127.0.0.1:${server!!.address.port}/auth/verify?code=$code"
        mail[email] = link
        println("Magic link for $email: $link")
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    // The account of the request's device token; the device holding it is seen now.
    private fun account(ex: HttpExchange): String {
        val token = bearer(ex) ?: throw Refused(401, "missing token")
        val email = deviceTokens[token] ?: throw Refused(401, "invalid token")
        devices.filter { it.token == token }.forEach { it.seen = System.currentTimeMillis() }
        return email
    }

    private fun json(d: Dev) = mapOf(
        "id" to d.id, "name" to d.name, "virtual_ip" to (d.ip ?: ""), "os" to d.os,
        "is_online" to (System.currentTimeMillis() - d.seen < ONLINE_MS)
    )

    companion object {
        const val DEFAULT_PORT = 8787
        // A device counts as online while it was heard from in this window (the app polls every 10 s).
        const val ONLINE_MS = 30_000L
    }
}

fun main() {
    val port = MeshServer().start(MeshServer.DEFAULT_PORT)
    println("Mesh stub server on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
