/*
 * Wraps the media server's JSON HTTP API. Each public call builds a path and an optional JSON body
 * and hands them to request, which runs on the IO dispatcher. The returned JSON is mapped into
 * profile, movie, playback or stream-ticket objects by the readers at the end of the file. All
 * calls share three mutable values: the base URL, an optional certificate fingerprint, and a
 * session cookie that is captured from Set-Cookie and sent on later requests. Non-2xx responses
 * are thrown as GalbeNoApiException.
 */
package dk.galbeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class GalbeNoApi(serverAddress: String) {
    /**
     * Normalized once at construction and again in updateAddress, so paths can always be appended
     * directly.
     */
    private var baseUrl: String = normalize(serverAddress)
    /**
     * Only takes effect for https addresses. When it is null or blank, request opens a plain
     * connection.
     */
    private var expectedServerFingerprint: String? = null
    private var sessionCookie: String? = null

    fun updateAddress(serverAddress: String, certificateFingerprint: String? = null) {
        baseUrl = normalize(serverAddress)
        expectedServerFingerprint = certificateFingerprint
        // Dropping the cookie means a session from the previous server is never sent to the new
        // address.
        sessionCookie = null
    }

    suspend fun health(): JSONObject = request("GET", "/api/v1/health", null)

    /**
     * The email is trimmed and lowercased before sending, while the password goes as typed. The
     * session cookie from the response is stored by request.
     */
    suspend fun login(email: String, password: String): JSONObject = request(
        "POST",
        "/api/v1/user/auth/login",
        JSONObject().put("email", email.trim().lowercase()).put("password", password)
    )

    suspend fun profiles(): List<GalbeNoProfile> {
        val data = request("GET", "/api/v1/user/profiles", null)
        return data.getJSONArray("profiles").toProfiles()
    }

    suspend fun selectProfile(profileId: Int): GalbeNoProfile {
        val data = request("POST", "/api/v1/user/profiles/select", JSONObject().put("profileId", profileId))
        return readProfile(data.getJSONObject("profile"))
    }

    suspend fun movies(query: String = ""): List<GalbeNoMovie> {
        // The query is form-encoded, so "star wars" becomes q=star+wars. A blank query requests
        // the unfiltered list.
        val path = if (query.isBlank()) "/api/v1/user/movies" else
            "/api/v1/user/movies?q=" + URLEncoder.encode(query, "UTF-8")
        val data = request("GET", path, null)
        return data.getJSONArray("movies").toMovies()
    }

    suspend fun playback(profileId: Int): List<PlaybackPosition> {
        val data = request("GET", "/api/v1/user/playback?profileId=$profileId", null)
        return data.getJSONArray("positions").toPlayback()
    }

    suspend fun streamTicket(movieId: Int, profileId: Int): StreamTicket {
        val body = JSONObject()
            .put("movieId", movieId)
            .put("profileId", profileId)
            .put("clientType", "android")
            .put("mode", "direct_play")
            .put("capabilities", JSONObject()
                .put("videoCodecs", JSONArray(listOf("h264", "hevc")))
                .put("audioCodecs", JSONArray(listOf("aac", "ac3", "eac3")))
                .put("containers", JSONArray(listOf("mp4", "webm", "mkv")))
            )
        val data = request("POST", "/api/v1/client/stream-session", body)
        val rawUrl = data.getString("url")
        val absoluteUrl = if (rawUrl.startsWith("http")) rawUrl else "$baseUrl$rawUrl"
        return StreamTicket(absoluteUrl, data.getInt("streamId"))
    }

    suspend fun savePlayback(profileId: Int, movieId: Int, positionSeconds: Long, durationSeconds: Long?) {
        request(
            "PUT",
            "/api/v1/user/playback/$movieId",
            JSONObject()
                .put("profileId", profileId)
                .put("positionSeconds", positionSeconds)
                .put("durationSeconds", durationSeconds ?: JSONObject.NULL)
                .put("completed", durationSeconds != null && positionSeconds >= (durationSeconds * 0.9).toLong())
        )
    }

    fun clearSession() { sessionCookie = null }

    internal suspend fun request(method: String, path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val target = URL(baseUrl + path)
        val fingerprint = expectedServerFingerprint
        // Use the certificate-pinned connection when an HTTPS fingerprint is configured
        val opened = if (target.protocol.equals("https", ignoreCase = true) && !fingerprint.isNullOrBlank()) {
            openGalbeNoConnection(target, fingerprint)
        } else {
            target.openConnection() as HttpURLConnection
        }
        val connection = opened.apply {
            requestMethod = method
            connectTimeout = 8_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            sessionCookie?.let { setRequestProperty("Cookie", it) }
            // Only requests with a body enable output, so GETs write nothing.
            doOutput = body != null
        }
        try {
            body?.let { payload ->
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }
            }
            // Only the name=value part before the first ';' is kept, which drops attributes such
            // as Path.
            connection.getHeaderField("Set-Cookie")?.substringBefore(';')?.let {
                sessionCookie = it
            }
            val status = connection.responseCode
            // Error responses are read from errorStream. If that stream is null, orEmpty yields ""
            // and the result becomes an empty JSONObject.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val result = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (status !in 200..299) {
                val errorObject = result.optJSONObject("error")
                // Uses the server's error.message when an error object is present. Otherwise it
                // falls back to a message that carries the HTTP status.
                throw GalbeNoApiException(errorObject?.optString("message") ?: "Serveren returnerede HTTP $status")
            }
            result
        } finally {
            // The connection is disconnected even when writing, parsing or the error check throws.
            connection.disconnect()
        }
    }

    private companion object {
        fun normalize(address: String): String = address.trim().trimEnd('/').ifBlank { "http://10.0.2.2:8091" }
    }
}

private fun readProfile(profile: JSONObject) = GalbeNoProfile(
    id = profile.getInt("id"),
    name = profile.getString("name"),
    type = profile.optString("type", "adult"),
    maxAge = if (profile.has("maxAge") && !profile.isNull("maxAge")) profile.optInt("maxAge") else null
)

private fun JSONArray.toProfiles() = List(length()) { index -> readProfile(getJSONObject(index)) }

private fun JSONArray.toMovies() = List(length()) { index ->
    val movie = getJSONObject(index)
    GalbeNoMovie(
        id = movie.getInt("id"),
        title = movie.getString("title"),
        year = if (movie.isNull("year")) null else movie.getInt("year"),
        durationSeconds = if (movie.isNull("durationSeconds")) null else movie.getLong("durationSeconds")
    )
}

private fun JSONArray.toPlayback() = List(length()) { index ->
    val position = getJSONObject(index)
    // Both fields are required. getInt and getLong throw JSONException if one is absent.
    PlaybackPosition(movieId = position.getInt("movieId"), positionSeconds = position.getLong("positionSeconds"))
}
