// Stand-in for the account and line server that CommUrlApi calls, which can't be had: a small working server on the
// JDK's HttpServer with its state in memory (accounts, sessions, guests, lines, feedback). Nothing is paid here: an
// account is VIP only when setVip is called (by a test).
package stubserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class AccountServer {
    private class Account(val name: String, val passwd: String) {
        var vip = 0
        var expire = System.currentTimeMillis() / 1000
    }
    private class Line(val id: Int, val cid: Int, val cname: String, val name: String, val vipOnly: Boolean, val port: Int)

    private val gson = Gson()
    private var server: HttpServer? = null
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()  // token -> account name
    private val guests = HashMap<String, Long>()       // device -> first seen (seconds)
    private val lines = listOf(
        Line(11, 1, "Free", "Free 1", false, 9011),
        Line(12, 1, "Free", "Free 2", false, 9012),
        Line(21, 2, "VIP", "VIP 1", true, 9021)
    )
    /** The newest app version; an older one is told to update. */
    var latestVersion = "1.0"
    /** The feedback received: account (or "" for a guest) and text. */
    val feedback = ArrayList<Pair<String, String>>()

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

    /** The back office's payment record: makes the account VIP until the given time (seconds). */
    @Synchronized
    fun setVip(account: String, expire: Long) {
        val a = accounts[account] ?: return
        a.vip = 1
        a.expire = expire
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val q = parse(ex.requestURI.rawQuery) + parse(String(ex.requestBody.readBytes()))
        val account = sessions[q["token"]]?.let { accounts[it] }
        var status = 200
        val answer: Map<String, Any?> = when (ex.requestURI.path.trimEnd('/')) {
            "/register" -> {
                val name = q["account"] ?: ""
                if (name == "" || accounts.containsKey(name)) mapOf("code" to 1, "msg" to "This account can't be registered")
                else {
                    val a = Account(name, q["passwd"] ?: "")
                    accounts[name] = a
                    session(a, "Registered")
                }
            }
            "/login" -> {
                val a = accounts[q["account"] ?: ""]
                if (a == null || a.passwd != q["passwd"]) mapOf("code" to 2, "msg" to "Wrong account or password")
                else session(a, "Logged in")
            }
            "/info" -> {
                val device = q["device"] ?: ""
                if (device == "") { status = 400; mapOf("code" to 1, "msg" to "No device") }
                else info(null, guests.getOrPut(device) { System.currentTimeMillis() / 1000 })
            }
            "/userinfo" -> if (account == null) { status = 401; mapOf("code" to 1, "msg" to "Not logged in") } else info(account, 0)
            "/update" -> mapOf("code" to 0, "version" to latestVersion,
                "update" to if (older(q["version"] ?: "", latestVersion)) 1 else 0)
            "/lines" -> mapOf("code" to 0, "list" to lines.groupBy { it.cid }.map { (cid, group) ->
                mapOf("id" to cid, "cid" to cid, "cname" to group[0].cname, "open" to 1, "lines" to group.map {
                    mapOf("id" to it.id, "name" to it.name, "enable" to if (usable(it, account)) 1 else 0,
                        "enable_desc" to if (usable(it, account)) "" else "For VIP accounts")
                })
            })
            "/node" -> {
                val chosen = q["line"]?.toIntOrNull()
                val line = if (chosen == null) lines.firstOrNull { usable(it, account) } else lines.firstOrNull { it.id == chosen }
                if (line == null) { status = 404; mapOf("code" to 1, "msg" to "No such line") }
                else if (!usable(line, account)) { status = 403; mapOf("code" to 3, "msg" to "For VIP accounts") }
                else mapOf("code" to 0, "id" to line.id, "name" to line.name, "host" to "127.0.0.1", "port" to line.port,
                    "key" to UUID.nameUUIDFromBytes((line.id.toString() + (q["device"] ?: "")).toByteArray()).toString())
            }
            "/feedback" -> {
                val text = (q["content"] ?: "").trim()
                if (text == "") mapOf("code" to 1, "msg" to "The feedback is empty")
                else {
                    feedback.add(Pair(account?.name ?: "", text))
                    mapOf("code" to 0, "msg" to "Thank you for your feedback")
                }
            }
            else -> { status = 404; mapOf("code" to 1, "msg" to "Not found") }
        }
        val bytes = gson.toJson(answer).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun session(a: Account, msg: String): Map<String, Any?> {
        val token = UUID.randomUUID().toString()
        sessions[token] = a.name
        return mapOf("code" to 0, "msg" to msg, "token" to token, "user" to a.name, "info" to info(a, 0))
    }

    // A guest has no time of its own: its expiry is when it was first seen.
    private fun info(a: Account?, guestSince: Long): Map<String, Any?> {
        return mapOf("user" to (a?.name ?: ""), "vip" to (a?.vip ?: 0), "unlimit" to 0, "expire" to (a?.expire ?: guestSince))
    }

    private fun usable(line: Line, a: Account?): Boolean {
        return !line.vipOnly || (a != null && a.vip == 1 && a.expire > System.currentTimeMillis() / 1000)
    }

    private fun older(version: String, latest: String): Boolean {
        val v = version.split(".").map { it.toIntOrNull() ?: 0 }
        val l = latest.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(v.size, l.size)) {
            val d = v.getOrElse(i) { 0 } - l.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    private fun parse(s: String?): Map<String, String> {
        if (s.isNullOrEmpty()) return emptyMap()
        return s.split("&").filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
    }

    companion object {
        const val DEFAULT_PORT = 8788
    }
}

fun main() {
    val port = AccountServer().start(AccountServer.DEFAULT_PORT)
    println("Account server stand-in on http://127.0.0.1:$port/")
    Thread.currentThread().join()
}
