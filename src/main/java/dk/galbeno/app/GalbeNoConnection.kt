package dk.galbeno.app

import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * Opens an HTTPS connection that trusts the server only when the SHA-256 of its certificate equals
 * the fingerprint it advertised (hex; case and ':' are ignored). LAN servers have self-signed
 * certificates and no public host name, so the pin replaces the CA and host-name checks.
 */
fun openGalbeNoConnection(url: URL, fingerprint: String): HttpsURLConnection {
    // Brought into the digest's form, so "AB:CD:01" becomes "abcd01".
    val expected = fingerprint.replace(":", "").lowercase()
    val pinned = object : X509TrustManager {
        // Only used by servers.
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            // Only the leaf certificate is hashed. Each byte becomes two lowercase hex digits, so
            // the 32-byte digest gives 64 characters.
            val actual = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)
                .joinToString("") { "%02x".format(it) }
            if (actual != expected) throw CertificateException("Serverens certifikat matcher ikke dens fingeraftryk.")
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinned), null) }
    return (url.openConnection() as HttpsURLConnection).apply {
        sslSocketFactory = tls.socketFactory
        hostnameVerifier = HostnameVerifier { _, _ -> true }
    }
}
