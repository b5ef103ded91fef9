/*
 * Robolectric tests of the tour download flow and of ConverterUtils' byte-count formatting.
 * Download, started with a folder name and version, shows the connection dialog when no server
 * answers. Once a local ContentServer answers, it fetches the tour archive, unpacks it under the
 * external files directory, stores the version and opens MainActivity. Update either hands the
 * same extras to Download or opens the tour directly.
 */
package pl.renbelio.LOCAL_TOURS

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import java.io.File
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pl.renbelio.LOCAL_TOURS.download.Download
import pl.renbelio.LOCAL_TOURS.download.Download.ConverterUtils
import pl.renbelio.LOCAL_TOURS.download.Update
import server.ContentServer

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Download and Update read the folder name from "link" and the version from "version"; this
     * "3" is what the first test later finds stored as an int under "tour_a".
     */
    private fun tour(activity: Class<*>) = Intent(app, activity).putExtra("link", "tour_a").putExtra("version", "3")

    @Test
    fun offlineAsksToConnectThenDownloadsUnzipsAndOpensTheTour() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val download = Robolectric.buildActivity(Download::class.java, tour(Download::class.java)).setup().get()
        // No server is running yet, so the request fails on a background thread; waitUntil keeps
        // pumping the main looper until the dialog that this failure raises is showing.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(download.getString(R.string.isConected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The server starts only now and serves a zip with one picture and one track, so pressing
        // the dialog's positive button retries against a server that answers.
        ContentServer().use { server ->
            server.files["downloads.example/App/app_oswiecim_bus/tour_a.zip"] =
                zip("Content/Pictures/1.jpg" to "picture", "Content/Tracks/01.mp3" to "audio")
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Waiting inside use keeps the server up until Download has started its next activity,
            // after which the unpacked files are checked.
            waitUntil { shadowOf(download).peekNextStartedActivity() != null }
        }
        assertEquals(MainActivity::class.java.name, download.started())
        val files = download.getExternalFilesDir(null)!!
        assertEquals("audio", File(files, "tour_a/Content/Tracks/01.mp3").readText())
        assertEquals("picture", File(files, "tour_a/Content/Pictures/1.jpg").readText())
        // The archive is deleted after unpacking, and its entries land under a folder named after
        // the tour.
        assertFalse(File(files, "tour_a.zip").exists())
        assertEquals(3, download.preferences.getInt("tour_a"))
        assertEquals(100, download.findViewById<ProgressBar>(R.id.progressBar).progress)
    }

    @Test
    fun aMissingArchiveAsksToRetry() = ContentServer().use {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val download = Robolectric.buildActivity(Download::class.java, tour(Download::class.java)).setup().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(download.getString(R.string.isConected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun updateOkDownloadsAndCancelOpensTheTour() {
        val update = Robolectric.buildActivity(Update::class.java, tour(Update::class.java)).setup().get()
        update.findViewById<Button>(R.id.updateOk).performClick()
        // nextStartedActivity removes the intent it returns, so the later started() call sees only
        // the activity that Cancel opened.
        val next = shadowOf(update).nextStartedActivity
        assertEquals(Download::class.java.name, next.component!!.className)
        assertEquals("tour_a" to "3", next.getStringExtra("link") to next.getStringExtra("version"))
        update.findViewById<Button>(R.id.updateCancel).performClick()
        assertEquals(MainActivity::class.java.name, update.started())
    }

    @Test
    fun sizesTakeTheLargestWholeUnit() {
        assertEquals("1023 Bytes", ConverterUtils.getSize(1023))
        // 1536 bytes is 1.5 KB, yet 1.00 is expected: the kilobyte figure drops the remainder
        // below a whole kilobyte. String.format uses the default locale, as the formatter does, so
        // the decimal separator matches.
        assertEquals(String.format("%.2f KB", 1.0), ConverterUtils.getSize(1536))
        // 1234567 bytes is first cut to 1205 whole kilobytes and only then divided by 1024.0,
        // giving about 1.18 MB.
        assertEquals(String.format("%.2f MB", 1205 / 1024.0), ConverterUtils.getSize(1234567))
        assertEquals(String.format("%.2f GB", 3.0), ConverterUtils.getSize(3L shl 30))
        assertEquals(String.format("%.2f TB", 2.0), ConverterUtils.getSize(2L shl 40))
    }

    @Test
    fun unzipKeepsEntriesInsideTheFolder() {
        // Only created, without intent extras, since the test calls unzip and
        // writeResponseBodyToDisk directly.
        val download = Robolectric.buildActivity(Download::class.java).create().get()
        val archive = File(download.getExternalFilesDir(null), "tour_a.zip")
        // The second entry's name climbs to the parent folder; the test expects it not to appear
        // beside the archive.
        archive.writeBytes(zip("Content/in.txt" to "x", "../outside.txt" to "x"))
        // unzip is an extension declared inside Download, so it can only be called with the
        // activity in scope, which with provides.
        with(download) { archive.unzip() }
        assertTrue(File(archive.parentFile, "tour_a/Content/in.txt").exists())
        assertFalse(File(archive.parentFile, "outside.txt").exists())
        // Bytes that are not a zip make writeResponseBodyToDisk return false instead of throwing.
        assertFalse(download.writeResponseBodyToDisk(ResponseBody.create(null, "not a zip"), "tour_b", "1"))
    }
}
