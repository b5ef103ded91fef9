/*
 * Robolectric tests of MenuStartActivity's first step. With no Maps folder on disk it downloads
 * Maps.zip from a local ContentServer, unpacks it under the external files directory and stores
 * the routes and each route's tracks in preferences. An existing Maps folder skips the download.
 * While the activity works its preloader, alertDialog, is showing, and a failed download raises
 * the connection dialog, whose positive button tries again. assertRoutesStored checks what a
 * successful run leaves behind.
 */
package pl.renbelio.LOCAL_TOURS

import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.LOCAL_TOURS.landing.MenuInfoActivity
import pl.renbelio.LOCAL_TOURS.landing.MenuStartActivity
import pl.renbelio.LOCAL_TOURS.landing.UserSelectRoute
import server.ContentServer

@RunWith(RobolectricTestRunner::class)
class StartMenuTest {
    /**
     * Routes.json lists route 2 before route 1, and map 1 lists Tower (id 2) before Gate (id 1);
     * assertRoutesStored expects both stored in id order. Ids and radii are given as strings.
     */
    private val mapsZip = zip(
        "Maps/Routes.json" to """[
            {"id":"2","name":"Old town","language":"en","description":"","startLatitude":50.0,"startLongtitude":19.9,"version":"1","folder":"tour_b","isVisible":true},
            {"id":"1","name":"Rynek","language":"pl","description":"Square","startLatitude":50.0,"startLongtitude":19.9,"version":"2","folder":"tour_a","isVisible":true}]""",
        "Maps/1_Map.json" to """[
            {"id":"2","name":"Tower","description":"","latitude":50.001,"longtitude":19.9,"radius":"30","isMap":true},
            {"id":"1","name":"Gate","description":"Old gate","latitude":50.0,"longtitude":19.9,"radius":"30","isMap":false}]""",
        "Maps/2_Map.json" to """[{"id":"1","name":"Castle","description":"","latitude":50.0,"longtitude":19.9,"radius":"30","isMap":true}]""")

    private fun launch() = Robolectric.buildActivity(MenuStartActivity::class.java).setup().get()

    private fun MenuStartActivity.assertRoutesStored() {
        // The preloader closing marks the end of the background work; only then are preferences
        // read.
        waitUntil { alertDialog?.isShowing == false }
        with(preferences) {
            // routeCount is 2, the number of routes in Routes.json, and each route's tracks are
            // kept under its id plus "_route".
            assertEquals(2, getInt("routeCount"))
            assertEquals(listOf(1 to "tour_a", 2 to "tour_b"), getRoute("routesList").map { it.id to it.folder })
            // isMap comes from the JSON for each track, while every stored track starts enabled
            // and not playing.
            assertEquals(listOf("Gate" to false, "Tower" to true), getMap("1_route").map { it.name to it.isMap })
            assertTrue(getMap("1_route").all { it.isEnabled && !it.isPlaying })
            assertEquals(listOf("Castle"), getMap("2_route").map { it.name })
            // The flag is true after a good download; the bad-data test expects it to stay false.
            assertTrue(getBoolean("routs_file_was_downloading"))
        }
        // The zip is deleted after unpacking, and because its entries already begin with Maps/,
        // they land in Maps/Maps inside the Maps folder.
        assertFalse(File(getExternalFilesDir(null), "Maps.zip").exists())
        assertTrue(File(getExternalFilesDir(null), "Maps/Maps/Routes.json").exists())
    }

    @Test
    fun onlineDownloadsAndStoresTheRoutes() = ContentServer().use { server ->
        server.files["tours.example/App/app_oswiecim_bus/Maps.zip"] = mapsZip
        launch().assertRoutesStored()
    }

    @Test
    fun offlineWithoutMapsAsksToConnectAndOkChecksAgain() {
        val menu = launch()
        val message = menu.getString(R.string.isConected)
        // No server is running, so the download fails on a background thread and the connection
        // dialog appears; its message is polled for that reason.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == message }
        ContentServer().use { server ->
            server.files["tours.example/App/app_oswiecim_bus/Maps.zip"] = mapsZip
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            menu.assertRoutesStored()
        }
    }

    @Test
    fun aServerErrorAsksToRetryAndBadRouteDataClosesThePreloader() = ContentServer().use { server ->
        val menu = launch()
        val message = menu.getString(R.string.isConected)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == message }
        // The first request fails because the server holds no Maps.zip yet; the file added now
        // lists a route with only id and name.
        server.files["tours.example/App/app_oswiecim_bus/Maps.zip"] = zip("Maps/Routes.json" to """[{"id":"1","name":"Rynek"}]""")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { menu.alertDialog?.isShowing == false }
        // With this route data the preloader still closes, but the flag is not set.
        assertFalse(menu.preferences.getBoolean("routs_file_was_downloading"))
    }

    @Test
    fun offlineWithMapsClosesThePreloaderAndButtonsOpenTheirScreens() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // An existing Maps folder means routes are already on disk, so no server is needed and the
        // preloader closes by itself.
        File(app.getExternalFilesDir(null), "Maps").mkdirs()
        val menu = launch()
        waitUntil { menu.alertDialog?.isShowing == false }
        menu.findViewById<Button>(R.id.StartBtn).performClick()
        assertEquals(UserSelectRoute::class.java.name, menu.started())
        menu.findViewById<Button>(R.id.AppInfoBtn).performClick()
        assertEquals(MenuInfoActivity::class.java.name, menu.started())
    }

    @Test
    fun unzipKeepsEntriesInsideTheFolder() {
        // The activity is only constructed; writeResponseBodyToDisk is called directly.
        val menu = Robolectric.buildActivity(MenuStartActivity::class.java).get()
        // One entry climbs to the parent folder, and one to the sibling Maps2, whose name begins
        // with Maps, the name of the target folder; neither may be written.
        val archive = zip("Maps/Routes.json" to "[]", "../outside.txt" to "x", "../Maps2/sibling.txt" to "x")
        // Writing still reports success when such entries are left out.
        assertTrue(menu.writeResponseBodyToDisk(ResponseBody.create(MediaType.get("application/zip"), archive)))
        val files = menu.getExternalFilesDir(null)!!
        assertTrue(File(files, "Maps/Maps/Routes.json").exists())
        assertFalse(File(files, "outside.txt").exists())
        assertFalse(File(files, "Maps2/sibling.txt").exists())
    }
}
