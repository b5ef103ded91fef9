/*
 * Robolectric tests of MainActivity, the tour screen. Route 1's two tracks are stored in
 * preferences, a picture is placed on disk, track lengths are registered with ShadowMediaPlayer,
 * and the activity's bind of MediaService is answered with a service the test holds, so both sides
 * can be checked on one object. The tests cover the tabs, drawer and details panel; opening a
 * track by tap, typed number or location fix; the player buttons, notification actions and call
 * handling; and the location permission and GPS prompts.
 */
package pl.renbelio.LOCAL_TOURS

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.MapView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import pl.renbelio.LOCAL_TOURS.data.Preferences
import pl.renbelio.LOCAL_TOURS.fragment.InfoFragment
import pl.renbelio.LOCAL_TOURS.fragment.MapFragment
import pl.renbelio.LOCAL_TOURS.landing.MenuStartActivity
import pl.renbelio.LOCAL_TOURS.models.Track
import pl.renbelio.LOCAL_TOURS.utils.MediaService

/** The tour screen on route 1 (folder tour_a) as the start menu and the download leave it, with MediaService bound. */
@RunWith(RobolectricTestRunner::class)
class TourTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created once per test instance and bound to the activity below, so trackId, isPlaying and
     * position are read from the same object the screen drives.
     */
    private val service = Robolectric.buildService(MediaService::class.java).create().get()
    private val tour: MainActivity

    /**
     * JUnit makes a new instance for each test, so this setup runs again before every test.
     */
    init {
        Preferences(app).apply {
            putInt("userRoute", 1)
            putString("contentFolder", "tour_a")
            // Gate (id 1) is flagged for the map and Tower (id 2) is not; both start enabled, not
            // playing and not chosen, with 30 m radii 0.001 degrees of latitude apart.
            putMap("1_route", listOf(Track(1, "Gate", "Old gate", 50.0, 19.9, 30, true, true, false, false),
                Track(2, "Tower", "", 50.001, 19.9, 30, true, false, false, false)))
        }
        val content = File(app.getExternalFilesDir(null), "tour_a/Content").apply { mkdirs() }
        File(content, "Pictures").mkdirs()
        File(content, "Pictures/1.jpg").writeBytes(ByteArray(16))
        for ((track, length) in listOf("01" to 60_000, "02" to 3_900_000)) {
            // Audio files are named by the id padded to two digits; 01 lasts 60 000 ms and 02
            // lasts 3 900 000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$content/Tracks/$track.mp3"), ShadowMediaPlayer.MediaInfo(length, 0))
        }
        // Any bind to MediaService receives this service's binder, so the activity drives the
        // instance held above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService::class.java), service.onBind(Intent()))
        // settle lets the pager and list lay out, so listRow finds view holders.
        tour = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { settle() }
    }

    private fun <T : View> find(id: Int) = tour.findViewById<T>(id)
    private fun listRow(position: Int) = find<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    private fun detailsShown() = !tour.supportFragmentManager.findFragmentById(R.id.details)!!.isHidden
    private fun drawerOpen() = find<DrawerLayout>(R.id.main_drawer_layout).isDrawerOpen(Gravity.START)
    /**
     * Idling after the click runs work it posted to the main looper before the check.
     */
    private fun press(id: Int) = find<View>(id).performClick().also { shadowOf(getMainLooper()).idle() }
    /**
     * Seeks on the service directly, bypassing the screen's buttons.
     */
    private fun seek(position: Int) = service.seekTo(position).also { shadowOf(getMainLooper()).idle() }
    private fun playIcon() = shadowOf(find<ImageButton>(R.id.play_pause_toggle).drawable).createdFromResId

    @Test
    fun tabsMenuAndCloseButton() {
        assertEquals(listOf("Gate", "Tower"), (0..1).map { listRow(it).findViewById<TextView>(R.id.track_description).text })
        assertFalse(detailsShown())
        val pager = find<ViewPager>(R.id.view_pager)
        val active = tour.resources.getColor(R.color.navigationTextActive)
        // Tabs map to pager pages: map to 1, informations to 2, list to 0; only the tapped tab
        // takes the active color, checked again once back on the list.
        for ((tab, page) in listOf(R.id.tab_button_map to 1, R.id.tab_button_informations to 2, R.id.tab_button_list to 0)) {
            find<Button>(tab).performClick(); tour.settle()
            assertEquals(page, pager.currentItem)
            assertEquals(active, find<Button>(tab).currentTextColor)
        }
        assertTrue(listOf(R.id.tab_button_map, R.id.tab_button_informations).all { find<Button>(it).currentTextColor != active })

        // The menu toggles the drawer, but while the details panel is open a tap hides the details
        // and leaves the drawer shut.
        find<View>(R.id.main_menu).performClick(); tour.settle()
        assertTrue(drawerOpen())
        find<View>(R.id.main_menu).performClick(); tour.settle()
        assertFalse(drawerOpen())
        listRow(0).performClick(); tour.settle()
        assertTrue(detailsShown())
        find<View>(R.id.main_menu).performClick(); tour.settle()
        assertFalse(detailsShown())
        assertFalse(drawerOpen())

        find<ImageView>(R.id.renbelio).performClick()
        assertEquals("http://tours.example", shadowOf(tour).nextStartedActivity.dataString)
        // Close asks for confirmation; the positive button opens the start menu and finishes the
        // tour screen.
        find<Button>(R.id.closeBtn).performClick(); tour.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); tour.settle()
        assertEquals(MenuStartActivity::class.java.name, tour.started())
        assertTrue(tour.isFinishing)
    }

    @Test
    fun tappedTrackShowsDetailsAndPlays() {
        listRow(0).performClick(); tour.settle()
        assertTrue(detailsShown())
        assertEquals("Gate", find<TextView>(R.id.nameTitle).text)
        assertEquals("Old gate", find<TextView>(R.id.descriptionTitle).text)
        assertNotNull(find<ImageView>(R.id.imageDesc).drawable)
        // A tap on row 0 marks that entry of the shared listOfTracks chosen and playing, has the
        // service play id 1 and shows the name in the player bar.
        assertTrue(listOfTracks[0].isPlaying && listOfTracks[0].isChosen && !listOfTracks[1].isPlaying)
        assertEquals(1, service.trackId)
        assertTrue(service.isPlaying)
        assertEquals("Gate", find<TextView>(R.id.tv_current_track).text)

        // Back first hides the details panel rather than sending the task to the background.
        tour.onBackPressed(); tour.settle()
        assertFalse(detailsShown())
        assertFalse(shadowOf(tour).isTaskMovedToBack)
        // Reads which drawable resource a row view's background was created from.
        fun drawn(row: Int, id: Int) = shadowOf(listRow(row).findViewById<View>(id).background).createdFromResId
        assertEquals(R.drawable.circle_bg_selected to R.drawable.circle_bg_disabled, drawn(0, R.id.track_id) to drawn(1, R.id.track_id))
        assertEquals(R.drawable.mc_play_indicator, shadowOf(listRow(0).findViewById<ImageView>(R.id.imageView).drawable).createdFromResId)
        assertEquals(R.drawable.tracklist_bg_selected, drawn(1, R.id.track_container))
        // This row view is held across notifyDataSetChanged and tapped after the rebind; the
        // service stays on track 1, so the tap on the old view does not switch tracks.
        val updating = listRow(1)
        find<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        updating.performClick(); tour.settle()
        assertEquals(1, service.trackId)

        // The current row 1 switches to Tower: its empty description hides the description line,
        // and 3 900 000 ms shows as 65:00, minutes not carried into hours.
        listRow(1).performClick(); tour.settle()
        assertEquals("Tower", find<TextView>(R.id.nameTitle).text)
        assertEquals(View.GONE, find<TextView>(R.id.descriptionTitle).visibility)
        assertEquals(2, service.trackId)
        assertEquals(R.drawable.mc_pause_selector, playIcon())
        assertEquals("65:00", find<TextView>(R.id.endTime).text)
    }

    @Test
    fun playerButtonsNotificationActionsAndCalls() {
        // With mediaService null, the player buttons are pressed once each; the test only requires
        // that nothing throws.
        tour.mediaService = null
        listOf(R.id.rewind_button, R.id.play_pause_toggle, R.id.forward_button).forEach { press(it) }
        tour.mediaService = service
        listRow(0).performClick(); tour.settle()
        press(R.id.play_pause_toggle)
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.mc_play_selector, playIcon())
        press(R.id.play_pause_toggle)
        assertTrue(service.isPlaying)
        assertEquals(R.drawable.mc_pause_selector, playIcon())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification title joins the track id and name.
        assertEquals("1. Gate", notifications.allNotifications.single().extras.getString("android.title"))
        // Actions are run the way the system delivers them, by passing each action's saved intent
        // to onStartCommand: 0 rewinds, 1 toggles play, 2 skips forward.
        fun handle(action: Int) = service.onStartCommand(
            shadowOf(notifications.allNotifications.single().actions[action].actionIntent).savedIntent, 0, 1)
            .also { shadowOf(getMainLooper()).idle() }
        // From 20 000 ms, rewind gives 15 000 and forward returns to 20 000, so each step is 5 000
        // ms.
        seek(20_000)
        handle(0)
        assertEquals(15_000, service.position)
        handle(2)
        assertEquals(20_000, service.position)
        handle(1)
        assertFalse(service.isPlaying)
        handle(1)
        assertTrue(service.isPlaying)

        // The service listens for call state: ringing pauses playback and idle resumes it.
        val calls = shadowOf(service.getSystemService(TelephonyManager::class.java)).listener
        calls.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "123")
        assertFalse(service.isPlaying)
        calls.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null)
        assertTrue(service.isPlaying)

        // From 20 000 rewind gives 15 000; from 3 000 it stops at 0 instead of going below.
        press(R.id.rewind_button)
        assertEquals(15_000, service.position)
        seek(3_000)
        press(R.id.rewind_button)
        assertEquals(0, service.position)
        // Two forwards from 0 give 10 000; from 58 000 one forward stops at the track's 60 000 ms
        // end, shown as 1:00.
        repeat(2) { press(R.id.forward_button) }
        assertEquals(10_000, service.position)
        seek(58_000)
        press(R.id.forward_button)
        assertEquals(60_000, service.position)
        assertEquals("1:00", find<TextView>(R.id.currentTime).text)
    }

    @Test
    fun numberEntryOpensItsTrack() {
        find<Button>(R.id.button).performClick()
        // With an empty field the button only toasts; typing 2 opens Tower.
        assertEquals("Wpisz numer nagrania", ShadowToast.getTextOfLatestToast())
        assertFalse(detailsShown())
        find<EditText>(R.id.edit_text).setText("2")
        find<Button>(R.id.button).performClick(); tour.settle()
        assertTrue(detailsShown())
        assertEquals("Tower", find<TextView>(R.id.nameTitle).text)
    }

    @Test
    fun aFixInsideATracksRadiusOpensIt() {
        // measureDistance gives meters: 0.001 degrees of latitude is about 111.3 m.
        assertEquals(111.3, MainActivity.measureDistance(50.0, 19.9, 50.001, 19.9), 0.1)
        assertEquals(0.0, MainActivity.measureDistance(50.0, 19.9, 50.0, 19.9), 0.0)
        // At 50.0005 the fix is about 56 m from both tracks, outside their 30 m radii, so nothing
        // opens; at 50.0008 it is about 22 m from Tower and 89 m from Gate, so Tower opens.
        tour.onLocationChanged(Location("gps").apply { latitude = 50.0005; longitude = 19.9 }); tour.settle()
        assertFalse(detailsShown())
        tour.onLocationChanged(Location("gps").apply { latitude = 50.0008; longitude = 19.9 }); tour.settle()
        assertTrue(detailsShown())
        assertEquals("Tower", find<TextView>(R.id.nameTitle).text)
        // The fix is also kept in the top-level currentLat.
        assertEquals(50.0008, currentLat, 0.0)
    }

    @Test
    fun locationPermissionIsAskedAndItsDenialToasted() {
        // The activity asks for fine location on start, and a denial delivered for request code 10
        // shows a toast.
        assertTrue(shadowOf(tour).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
        tour.onRequestPermissionsResult(10, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gpsOffAsksToEnableIt() {
        val gps = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With the GPS provider off, a newly built MainActivity shows the enable-GPS dialog right
        // away.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Your GPS seems to be disabled, do you want to enable it?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun mapAndInfoPages() {
        // Both the map and info pages exist as fragments of the activity right after setup.
        val pages = tour.supportFragmentManager.fragments
        assertNotNull(pages.filterIsInstance<MapFragment>().single().view!!.findViewById<MapView>(R.id.mapView))
        val info = pages.filterIsInstance<InfoFragment>().single().view!!
        // The info page's logo and its more button each start an intent carrying a web address.
        info.findViewById<ImageView>(R.id.logo_link_info).performClick()
        assertEquals("https://www.tours-vendor.example", shadowOf(tour).nextStartedActivity.dataString)
        info.findViewById<Button>(R.id.more).performClick()
        assertEquals("http://www.tour-operator.example/", shadowOf(tour).nextStartedActivity.dataString)
    }
}
