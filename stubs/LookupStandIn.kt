// Stand-in for the Server-ID lookup service: GET /api/v1/servers/{id} answers the URL that its own
// table holds for that ID, or 404 with an error message.
package dk.galbeno.stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LookupStandIn(private val servers: Map<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String

    init {
        server.createContext("/api/v1/servers/") { exchange ->
            val id = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/api/v1/servers/"), "UTF-8")
            val target = servers[id]
            if (target == null) reply(exchange, 404, errorBody("Intet Server-ID hedder $id."))
            else reply(exchange, 200, JSONObject().put("url", target))
        }
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    override fun close() = server.stop(0)
}
