/*
 * Robolectric tests of UserSelectRoute, the list of routes read from preferences. Each row shows a
 * route's name, its description only when not empty, and a flag for its language. A confirmed tap
 * stores the chosen route, folder and language, then opens Download, Update or MainActivity
 * depending on the tour version stored under the folder name. open seeds two routes before each
 * screen is built, and the drawer, menu button and logo are checked too.
 */
package pl.renbelio.LOCAL_TOURS

import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.renbelio.LOCAL_TOURS.data.Preferences
import pl.renbelio.LOCAL_TOURS.download.Download
import pl.renbelio.LOCAL_TOURS.download.Update
import pl.renbelio.LOCAL_TOURS.landing.MenuStartActivity
import pl.renbelio.LOCAL_TOURS.landing.UserSelectRoute
import pl.renbelio.LOCAL_TOURS.models.Route
import server.ContentServer

@RunWith(RobolectricTestRunner::class)
class RouteListTest {
    private fun open(): UserSelectRoute {
        // Route 1 (folder tour_a) has an empty description, language "pl" and version 2; route 2
        // (folder tour_b) has a description and language "sl".
        Preferences(RuntimeEnvironment.getApplication()).putRoute("routesList", listOf(
            Route(1, "Rynek", "", "pl", 50.0, 19.9, 2, "tour_a", true),
            Route(2, "Old town", "Castle and square", "sl", 50.0, 19.9, 1, "tour_b", true)))
        // settle lets the RecyclerView lay out, since row() finds view holders only for positions
        // that are laid out.
        return Robolectric.buildActivity(UserSelectRoute::class.java).setup().get().apply { settle() }
    }

    private fun UserSelectRoute.row(position: Int) =
        findViewById<RecyclerView>(R.id.routeRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun dialogSaying(text: String): AlertDialog {
        // Dialogs follow background work, so this polls until the latest dialog is showing with a
        // message that contains the text.
        waitUntil { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<TextView>(android.R.id.message).text.contains(text) } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun rowsShowNameDescriptionAndFlag() {
        val list = open()
        with(list.row(0)) {
            assertEquals("Rynek", findViewById<TextView>(R.id.name).text)
            assertEquals(View.GONE, findViewById<TextView>(R.id.description).visibility)
            assertEquals(R.drawable.pl, shadowOf(findViewById<Button>(R.id.image).background).createdFromResId)
        }
        with(list.row(1)) {
            assertEquals("Castle and square", findViewById<TextView>(R.id.description).text)
            assertEquals(View.VISIBLE, findViewById<TextView>(R.id.description).visibility)
            // Language "sl" shows the si drawable, so the flag resource is not always named after
            // the language code.
            assertEquals(R.drawable.si, shadowOf(findViewById<Button>(R.id.image).background).createdFromResId)
        }
    }

    @Test
    fun confirmedTapOpensDownloadUpdateOrTheTour() = ContentServer().use {
        // Route 1 has version 2: nothing stored goes to Download, a stored 1 is older and goes to
        // Update, and a stored 2 matches and opens the tour.
        for ((storedVersion, next) in listOf(null to Download::class.java, 1 to Update::class.java, 2 to MainActivity::class.java)) {
            val list = open()
            // The stored version sits under the folder name, the same key Download writes after
            // unpacking.
            storedVersion?.let { list.preferences.putInt("tour_a", it) }
            list.row(0).performClick()
            dialogSaying("Rynek").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(getMainLooper()).idle()
            val intent = shadowOf(list).nextStartedActivity
            assertEquals(next.name, intent.component!!.className)
            // Download and Update both get the folder as "link" and the route's version as text.
            if (next != MainActivity::class.java) assertEquals("tour_a" to "2", intent.getStringExtra("link") to intent.getStringExtra("version"))
            // Whichever screen opens, the route id, folder and language are saved first, and the
            // app locale is switched to the route's language.
            assertEquals(1, list.preferences.getInt("userRoute"))
            assertEquals("tour_a", list.preferences.getString("contentFolder"))
            assertEquals("pl", list.resources.configuration.locale.language)
        }
    }

    @Test
    fun offlineWithoutTheTourShowsTheOfflineAlert() {
        val list = open()
        // Route 2's tour_b was never downloaded and no server is running, so the tap ends at the
        // offline alert.
        list.row(1).performClick()
        dialogSaying(list.getString(R.string.dont_internet_and_data))
    }

    @Test
    fun drawerMenuButtonAndLogo() {
        val list = open()
        val drawer = list.findViewById<DrawerLayout>(R.id.choose_drawer_layout)
        list.findViewById<RelativeLayout>(R.id.choose_menu).performClick(); list.settle()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        list.findViewById<ImageView>(R.id.renbelio_logo).performClick()
        assertEquals("http://tours.example", shadowOf(list).nextStartedActivity.dataString)
        // The menu button both closes the drawer and opens the start menu.
        list.findViewById<Button>(R.id.menu_btn).performClick(); list.settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertEquals(MenuStartActivity::class.java.name, list.started())
    }
}
