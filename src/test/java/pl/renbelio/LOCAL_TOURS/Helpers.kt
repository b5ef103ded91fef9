package pl.renbelio.LOCAL_TOURS

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf

/** Lets time pass and frames draw, so that animations such as a drawer's slide run to their end. */
fun Activity.settle() = repeat(20) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
    window.decorView.run { draw(Canvas(Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))) }
}

/** Runs the main looper until the condition holds, while background threads do their work. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The class name of the next activity that this one started, or null. */
fun Activity.started(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** A zip of the given entries and contents. */
fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { out -> entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) } }
}.toByteArray()

/**
 * The content server and google.com as this machine's stand-in (the hosts file points their names at 127.0.0.1):
 * TLS on 127.0.0.1:443, google.com answers 200 at "/", the others serve what the test put under "host/path".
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
