package dk.galbeno.app

/**
 * A server found on the local network. One that advertises a TLS fingerprint is reached over
 * HTTPS with that certificate pinned.
 */
data class DiscoveredGalbeNoServer(
    val name: String,
    val address: String,
    val port: Int,
    val instanceUuid: String?,
    val tlsFingerprint: String?,
    val protocolVersion: Int
) {
    val url: String
        get() {
            // IPv6 literals contain ':' and must be bracketed in a URL, so "fe80::1" on port 8091
            // becomes "[fe80::1]:8091".
            val host = if (address.contains(':')) "[$address]" else address
            return (if (tlsFingerprint.isNullOrBlank()) "http" else "https") + "://$host:$port"
        }

    override fun toString() = "$name ($address:$port)"
}
