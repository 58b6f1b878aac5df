// Stand-in for the call-protection server, which can't be had here: it answers the app's screening
// requests from a small directory file (directory.json beside it, or another one given), serves
// the status icons and footer logo it names, and keeps and prints the events it receives.
// It listens on 127.0.0.1 only, on a port chosen when it starts.
package callprotection

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.guard.luna.callScreening.models.CallInfoPayload
import io.guard.luna.callScreening.models.CallScreenApiAction
import io.guard.luna.callScreening.models.CallScreenApiPayload
import io.guard.luna.callScreening.models.CallScreenApiResponse
import io.guard.luna.callScreening.models.CallScreeningRequest
import io.guard.luna.callScreening.models.FooterPayload
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CallProtectionServer(
    directoryFile: File,
    private val assetsDir: File = File("stubs/callprotection"),
) : AutoCloseable {

    @Serializable
    private class Entry(val status: String, val location: String, val statusIcon: String, val actions: List<String>)

    private val directory: Map<String, Entry> = Json.decodeFromString(directoryFile.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The bodies of the events received, in order. */
    val events: MutableList<String> = CopyOnWriteArrayList()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty()
        val signedIn = Regex("(^|;\\s*)uid=[^;]+").containsMatchIn(cookie) && Regex("(^|;\\s*)salt=[^;]+").containsMatchIn(cookie)
        when {
            path.startsWith("/assets/") -> {
                val file = File(assetsDir, path.removePrefix("/assets/"))
                if (file.parentFile == assetsDir && file.isFile) {
                    exchange.responseHeaders.add("Content-Type", if (file.extension == "svg") "image/svg+xml" else "image/png")
                    respond(exchange, 200, file.readBytes())
                } else {
                    respond(exchange, 404)
                }
            }
            exchange.requestMethod != "POST" || path !in setOf("/comm/call_protection", "/comm/call_protection/events") ->
                respond(exchange, 404)
            path == "/comm/call_protection" && !signedIn -> respond(exchange, 401)
            path == "/comm/call_protection" -> {
                val request = Json.decodeFromString<CallScreeningRequest>(exchange.requestBody.readBytes().decodeToString())
                println("[call-protection server] screening ${request.phoneNumber} (sim=${request.simCountryIso}, network=${request.networkCountryIso}, call=${request.clientCallId})")
                respond(exchange, 200, Json.encodeToString(verdict(request.phoneNumber)).encodeToByteArray())
            }
            else -> {
                val event = exchange.requestBody.readBytes().decodeToString()
                events += event
                println("[call-protection server] event $event")
                respond(exchange, 200)
            }
        }
    }

    /** show_overlay carries the caller's info; every other action is a command of its own. */
    private fun verdict(phoneNumber: String): CallScreenApiResponse {
        val entry = directory[phoneNumber] ?: return CallScreenApiResponse()
        return CallScreenApiResponse(entry.actions.map { action ->
            if (action != "show_overlay") return@map CallScreenApiAction(action)
            CallScreenApiAction(
                action,
                CallScreenApiPayload(
                    CallInfoPayload(entry.status, phoneNumber, entry.location, "$url/assets/${entry.statusIcon}.png"),
                    FooterPayload("$url/assets/logo.svg", "Identified by the call-protection stand-in"),
                ),
            )
        })
    }

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray = ByteArray(0)) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
