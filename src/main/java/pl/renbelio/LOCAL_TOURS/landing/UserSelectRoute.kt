/*
 * Lists the tour routes saved in preferences and, once one is picked, decides whether to open,
 * update or download it. initAdapter fills a RouteAdapter from the stored "routesList". A row tap
 * finds the route by id, stores its folder, switches the locale to its language and calls
 * checkInternet. checkInternet shows either the confirmation dialog or, when offline with no local
 * folder, an alert that retries. The confirmation compares the route's version with the one stored
 * under its folder name and then starts MainActivity, Update or Download.
 */
package pl.renbelio.LOCAL_TOURS.landing

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.util.Locale
import org.jetbrains.anko.ctx
import pl.renbelio.LOCAL_TOURS.MainActivity
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.adapter.RouteAdapter
import pl.renbelio.LOCAL_TOURS.base.BaseActivity
import pl.renbelio.LOCAL_TOURS.download.Download
import pl.renbelio.LOCAL_TOURS.download.Update
import pl.renbelio.LOCAL_TOURS.models.Route
import pl.renbelio.LOCAL_TOURS.utils.InternetCheck

class UserSelectRoute : BaseActivity(), View.OnClickListener {

    private lateinit var adapter: RouteAdapter
    private lateinit var drawerLayout: DrawerLayout
    /**
     * Starts empty and is replaced from preferences in initAdapter, and the row callback searches
     * it by id.
     */
    private var listOfRouts: List<Route> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_route_activity)
        try {
            drawerLayout = findViewById(R.id.choose_drawer_layout)
            findViewById<RelativeLayout>(R.id.choose_menu).setOnClickListener(this)
            findViewById<Button>(R.id.menu_btn).setOnClickListener { startMenuActivity() }
            findViewById<ImageView>(R.id.renbelio_logo).setOnClickListener { openWeb() }

            initAdapter()
        } catch (e: Throwable)
        {

        }


    }

    private fun initAdapter() {
        try {
            adapter = RouteAdapter(object : RouteAdapter.RouteListener {
                override fun onRouteSelected(position: Int) {
                    listOfRouts.forEach {
                        // Route ids are treated as one-based row positions: tapping the third row
                        // (position 2) picks the route with id 3, and position + 1 is also the
                        // value later stored as userRoute.
                        if (it.id == position + 1) {
                            checkInternet(it.folder, it.version, position + 1, it.name)
                            // Every route whose id matches runs all three steps, so duplicate ids
                            // would each start a check and each overwrite contentFolder.
                            preferences.putString("contentFolder", it.folder)
                            changeLanguage(it.language)
                        }
                    }
                }
            })

            listOfRouts = preferences.getRoute("routesList")
            findViewById<RecyclerView>(R.id.routeRecyclerView).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.routeRecyclerView).layoutManager = LinearLayoutManager(applicationContext)
            findViewById<RecyclerView>(R.id.routeRecyclerView).adapter = adapter

            // The adapter's list is cleared before the stored routes are added, so repeated calls
            // do not duplicate rows.
            adapter.items.clear()
            adapter.items.addAll(listOfRouts)
            adapter.notifyDataSetChanged()
        } catch (e: Throwable) {
        }
    }

    private fun checkInternet(link: String, version: Int, position: Int, title: String) {
        try {
            InternetCheck { internet ->
                if (!internet) {
                    // When offline, the route can still be offered if a directory named after link
                    // exists under the app's external files directory.
                    val dir = File(applicationContext.getExternalFilesDir(null).toString() + File.separator + link)
                    if (dir.isDirectory) {
                        showDialogRoute(link, version, position, title)
                    } else {
                        showOflineAlert(link, version, position, title)
                    }
                } else {
                    try {
                        showDialogRoute(link, version, position, title)
                    }
                    catch (e: IOException) {
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Open alert when App don't have internet and Files
     * */
    private fun showOflineAlert(link: String, version: Int, position: Int, title: String) {
        try {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setMessage(getString(R.string.dont_internet_and_data))
            dialogBuilder.setCancelable(false)
            // Yes reruns the whole check, so the non-cancelable alert reappears until the device
            // is online or the folder exists.
            dialogBuilder.setPositiveButton(getString(R.string.close_alert_yes)) { _, _ -> checkInternet(link, version, position, title) }
            val alert = dialogBuilder.create()
            alert.show()
        } catch (e: Throwable) {
        }
    }

    private fun showDialogRoute(link: String, version: Int, position: Int, title: String) {

        try {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setMessage(getString(R.string.select_lang_alert) + " " + title + " ?")
            dialogBuilder.setCancelable(false)

            dialogBuilder.setNegativeButton(getString(R.string.close_alert_no)) { _, _ -> }

            // On Yes, userRoute is saved before branching, so it is stored even when none of the
            // branches below runs.
            dialogBuilder.setPositiveButton(getString(R.string.close_alert_yes)) { _, _ ->
                preferences.putInt("userRoute", position)

                // The int stored under the folder name is compared with the route's version. If
                // equal, MainActivity opens. If lower (stored 3, route 4), Update starts. If
                // missing, Download starts. A stored value higher than the route's matches no
                // branch, and the dialog just closes.
                if (preferences.has(link) && version == preferences.getInt(link)) {
                    startMainActivity()
                } else if (preferences.has(link) && version > preferences.getInt(link)) {
                    val updateIntent = Intent(this@UserSelectRoute, Update::class.java)
                    updateIntent.putExtra("link", link)
                    // The version travels as a String extra, so 4 becomes "4".
                    updateIntent.putExtra("version", "" + version)
                    startActivity(updateIntent)
                    finish()
                } else if (!preferences.has(link)) {

                    val intent = Intent(this@UserSelectRoute, Download::class.java)
                    intent.putExtra("link", link)
                    intent.putExtra("version", "" + version)
                    startActivity(intent)
                    finish()
                }
            }
            val alert = dialogBuilder.create()
            alert.show()
        } catch (e: Throwable)
        {
        }
    }

    private fun changeLanguage(languageCode: String?) {
        // Changes the configuration of the context's resources in place, so strings read
        // afterwards come in the route's language.
        val locale = Locale(languageCode)
        val resources = ctx.resources
        val displayMetrics = resources.displayMetrics
        val conf = resources.configuration
        conf.locale = locale
        resources.updateConfiguration(conf, displayMetrics)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.choose_menu -> {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START)
                } else {
                    drawerLayout.openDrawer(Gravity.START)
                }
            }
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun startMenuActivity() {
        // Both branches open MenuStartActivity, and an open drawer is closed first; this activity
        // is not finished.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
            startActivity(Intent(this, MenuStartActivity::class.java))
        } else {
            startActivity(Intent(this, MenuStartActivity::class.java))
        }
    }

    private  fun openWeb() {
        try {
            // ActivityNotFoundException, thrown when no app can handle the link, is ignored.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://tours.example")))
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Back never finishes this screen, because it always goes through startMenuActivity.
     */
    override fun onBackPressed() {
        startMenuActivity()
    }
}
