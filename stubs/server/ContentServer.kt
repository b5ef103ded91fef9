/*
 * Stand-in for the content server (https://tours.example, https://downloads.example) and for the connection check
 * (https://google.com), which can't be had here. It starts empty and serves what its caller stores in `files`.
 * The app's URLs reach it through the JVM settings that the build makes: jdk.net.hosts.file points those names at
 * 127.0.0.1, javax.net.ssl.trustStore trusts its key, and test.keystore names that key.
 */
package server

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * The content server and google.com as this machine's stand-in (the hosts file points their names at 127.0.0.1):
 * TLS on 127.0.0.1:443, google.com answers 200 at "/", the others serve what its caller stored under "host/path".
 */
class ContentServer : Closeable {
    val files = mutableMapOf<String, ByteArray>()
    private val server = MockWebServer()

    init {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("test.keystore")).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory, false)
        server.setProtocols(listOf(Protocol.HTTP_1_1))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val host = request.getHeader("Host")!!.substringBefore(':')
                val body = if (host == "google.com" && request.path == "/") ByteArray(0) else files[host + request.path]
                return body?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun close() = server.shutdown()
}
