// Stand-in for the content server (https://tours.example, https://downloads.example) and the connection check
// (https://google.com), which can't be had here: TLS on 127.0.0.1:443, where google.com answers "/" and the others
// serve what the caller stored under "host/path", 404 otherwise. It starts empty. The JVM settings that the build
// makes point the app's URLs at it: jdk.net.hosts.file, javax.net.ssl.trustStore, and test.keystore for its key.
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
