package pl.renbelio.LOCAL_TOURS

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
