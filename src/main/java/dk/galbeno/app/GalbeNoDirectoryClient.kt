package dk.galbeno.app

import java.net.URLEncoder

/**
 * Asks the lookup service for the address of the server registered under a Server-ID. Only the
 * address comes from there; login and streaming go straight to the server afterwards.
 */
class GalbeNoDirectoryClient {
    // The lookup goes through the API's request code, so its errors read as the server's do.
    private val lookup = GalbeNoApi(System.getProperty("galbeno.lookupUrl") ?: "https://lookup.example")

    suspend fun resolveServerUrl(serverId: String): String {
        // The ID is trimmed and URL-encoded, so it stays a single path segment: "ab cd" becomes
        // "ab+cd" and "/" becomes "%2F".
        val path = "/api/v1/servers/" + URLEncoder.encode(serverId.trim(), "UTF-8")
        return lookup.request("GET", path, null).getString("url")
    }
}
