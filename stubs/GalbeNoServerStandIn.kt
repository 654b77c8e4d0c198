// Stand-in for the GalbeNo media server: the endpoints GalbeNoApi calls, on 127.0.0.1 over HTTP or
// HTTPS (a self-signed certificate made at start), answered from its own user, profiles, movies,
// sessions and saved positions.
package dk.galbeno.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class GalbeNoServerStandIn(tls: Boolean = false) : AutoCloseable {
    class Profile(val id: Int, val name: String, val type: String, val maxAge: Int?)
    class Movie(val id: Int, val title: String, val year: Int?, val durationSeconds: Long, val ageLimit: Int)
    private class Session(var profile: Profile? = null)
    private class Refusal(val status: Int, message: String) : Exception(message)

    val email = "mor@galbeno.dk"
    val password = "popcorn42"
    val profiles = listOf(Profile(1, "Mor", "adult", null), Profile(2, "Ida", "child", 7))
    val movies = listOf(
        Movie(1, "Fjeldet", 2019, 5400, 15),
        Movie(2, "Dragen Ditte", 2021, 3600, 0),
        Movie(3, "Nattoget", null, 4800, 11)
    )

    /** "METHOD path" of every request, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()

    /** The last progress saved, by profile id and movie id. */
    val positions = ConcurrentHashMap<Pair<Int, Int>, JSONObject>()

    private val sessions = ConcurrentHashMap<String, Session>()
    private val streams = ConcurrentHashMap<Int, Movie>()
    private val streamIds = AtomicInteger()
    private val server: HttpServer
    val fingerprint: String?
    val url: String

    init {
        val address = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
        if (tls) {
            val keys = selfSignedKeyStore()
            fingerprint = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").encoded)
                .joinToString(":") { "%02X".format(it) }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, KEY_PASSWORD) }.keyManagers
            val context = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            server = HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(context) }
        } else {
            fingerprint = null
            server = HttpServer.create(address, 0)
        }
        server.createContext("/") { exchange -> handle(exchange) }
        // A player holding a stream open must not block the other calls.
        server.executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
        server.start()
        url = (if (tls) "https" else "http") + "://127.0.0.1:${server.address.port}"
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        try {
            val text = exchange.requestBody.bufferedReader().readText()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            when {
                path == "/api/v1/health" -> reply(exchange, 200, JSONObject().put("status", "ok"))
                path == "/api/v1/user/auth/login" -> login(exchange, body)
                // The player fetches the stream without the session cookie; the stream id is the key.
                path.startsWith("/stream/") -> stream(exchange, streams[path.removePrefix("/stream/").toIntOrNull()])
                else -> signedIn(exchange, path, body)
            }
        } catch (refusal: Refusal) {
            reply(exchange, refusal.status, errorBody(refusal.message))
        }
    }

    private fun login(exchange: HttpExchange, body: JSONObject) {
        if (body.optString("email") != email || body.optString("password") != password) {
            throw Refusal(401, "Forkert e-mail eller adgangskode.")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = Session()
        exchange.responseHeaders.add("Set-Cookie", "galbeno_session=$token; Path=/; HttpOnly")
        reply(exchange, 200, JSONObject().put("user", JSONObject().put("email", email)))
    }

    private fun signedIn(exchange: HttpExchange, path: String, body: JSONObject) {
        val token = exchange.requestHeaders.getFirst("Cookie")?.substringAfter("galbeno_session=")
        val session = sessions[token.orEmpty()] ?: throw Refusal(401, "Log ind først.")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val method = exchange.requestMethod
        when {
            path == "/api/v1/user/profiles" ->
                reply(exchange, 200, JSONObject().put("profiles", JSONArray(profiles.map { it.json() })))
            path == "/api/v1/user/profiles/select" -> {
                session.profile = profile(body.optInt("profileId"))
                reply(exchange, 200, JSONObject().put("profile", session.profile!!.json()))
            }
            path == "/api/v1/user/movies" -> {
                val profile = session.profile ?: throw Refusal(400, "Vælg en profil først.")
                val found = visible(profile).filter { it.title.contains(query["q"].orEmpty(), ignoreCase = true) }
                reply(exchange, 200, JSONObject().put("movies", JSONArray(found.map { it.json() })))
            }
            path == "/api/v1/user/playback" && method == "GET" -> {
                val profile = profile(query["profileId"]?.toIntOrNull() ?: 0)
                val saved = positions.filterKeys { it.first == profile.id }.map { (key, save) ->
                    JSONObject().put("movieId", key.second).put("positionSeconds", save.getLong("positionSeconds"))
                }
                reply(exchange, 200, JSONObject().put("positions", JSONArray(saved)))
            }
            path.startsWith("/api/v1/user/playback/") && method == "PUT" -> {
                val profile = profile(body.optInt("profileId"))
                val movie = movie(profile, path.removePrefix("/api/v1/user/playback/").toIntOrNull())
                positions[profile.id to movie.id] = body
                reply(exchange, 200, JSONObject())
            }
            path == "/api/v1/client/stream-session" && method == "POST" -> {
                val movie = movie(profile(body.optInt("profileId")), body.optInt("movieId"))
                val streamId = streamIds.incrementAndGet()
                streams[streamId] = movie
                reply(exchange, 200, JSONObject().put("url", "/stream/$streamId").put("streamId", streamId))
            }
            else -> throw Refusal(404, "Ukendt adresse: $path")
        }
    }

    private fun profile(id: Int) = profiles.firstOrNull { it.id == id } ?: throw Refusal(404, "Profilen findes ikke.")

    private fun visible(profile: Profile) = movies.filter { profile.maxAge == null || it.ageLimit <= profile.maxAge }

    private fun movie(profile: Profile, id: Int?) =
        visible(profile).firstOrNull { it.id == id } ?: throw Refusal(404, "Filmen findes ikke.")

    // The movie as MP3 silence of its full length: MPEG-1 Layer III frames at 32 kbit/s and 32 kHz,
    // 144 bytes for each 36 ms, which the player can read without a decoder for the sound.
    private fun stream(exchange: HttpExchange, movie: Movie?) {
        movie ?: throw Refusal(404, "Ukendt stream.")
        val frame = ByteArray(144).apply { this[0] = -1; this[1] = -5; this[2] = 0x18; this[3] = -64 }
        val frames = movie.durationSeconds * 32_000 / 1152
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        exchange.sendResponseHeaders(200, frames * frame.size)
        runCatching { exchange.responseBody.use { out -> repeat(frames.toInt()) { out.write(frame) } } }
    }

    private fun Profile.json() = JSONObject().put("id", id).put("name", name).put("type", type)
        .put("maxAge", maxAge ?: JSONObject.NULL)

    private fun Movie.json() = JSONObject().put("id", id).put("title", title)
        .put("year", year ?: JSONObject.NULL).put("durationSeconds", durationSeconds)

    private companion object {
        val KEY_PASSWORD = "standin".toCharArray()

        // keytool makes the key pair and its self-signed certificate; nothing is kept on disk.
        fun selfSignedKeyStore(): KeyStore {
            val file = File.createTempFile("galbeno-standin", ".p12").apply { delete() }
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.path, "-storepass", String(KEY_PASSWORD)
            ).redirectErrorStream(true).start().waitFor()
            check(made == 0) { "keytool failed" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, KEY_PASSWORD) } }
                .also { file.delete() }
        }
    }
}

internal fun errorBody(message: String?): JSONObject = JSONObject().put("error", JSONObject().put("message", message))

internal fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
