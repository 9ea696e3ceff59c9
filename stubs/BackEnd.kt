// A stand-in for the tracking back end: keeps the seeds posted, answers a link clicked before install.
package co.ab180.airbridge

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class BackEnd(port: Int = 0, var click: String? = null) {
    val seeds = LinkedBlockingQueue<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/events") {
            seeds.add(JSONObject(it.requestBody.reader().readText()))
            answer(it, "")
        }
        createContext("/deferred-deeplink") {
            answer(it, click ?: "")
            click = null
        }
        start()
    }
    val url = "http://localhost:${server.address.port}"

    fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange, body: String) {
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }
}
