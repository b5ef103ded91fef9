/*
 * Hosts the tour screen: a ViewPager of pages, a details fragment and a player fragment, a
 * navigation drawer, and a bound MediaService that plays track audio. onCreate loads the route's
 * track list from preferences and wires the views. It also builds the service connection that
 * onStart then binds with, and starts fused location updates if permission is already held. Each
 * location fix is checked against every track's radius, and entering one opens that track's
 * details. onOpenDetails and onCloseDetails swap the details fragment, title and burger icon, and
 * the openDetails flag they set decides what the menu button and back press do.
 */
package pl.renbelio.LOCAL_TOURS

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import kotlinx.android.synthetic.main.activity_main.*

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import pl.renbelio.LOCAL_TOURS.adapter.MainAdapter
import pl.renbelio.LOCAL_TOURS.base.BaseActivity
import pl.renbelio.LOCAL_TOURS.base.BaseFragment
import pl.renbelio.LOCAL_TOURS.fragment.DetailsFragment
import pl.renbelio.LOCAL_TOURS.fragment.PlayerFragment
import pl.renbelio.LOCAL_TOURS.landing.MenuStartActivity
import pl.renbelio.LOCAL_TOURS.models.Track
import pl.renbelio.LOCAL_TOURS.utils.MediaService

class MainActivity : BaseActivity(), View.OnClickListener {


    /**
     * Stays null until onServiceConnected hands over the binder's service, so callers such as
     * playTrack and onBackPressed test it before use.
     */
    var mediaService: MediaService? = null
    private var mediaConnection: ServiceConnection? = null
    private var mediaBound = false
    private var playIntent: Intent? = null
    /**
     * True while the details fragment is open; the menu button and back press then close details
     * instead of working the drawer or exit dialog.
     */
    private var openDetails = false
    private lateinit var burger: ImageView
    private lateinit var close: Button
    private lateinit var mainTitle: TextView
    private lateinit var mainDrawerLayout: DrawerLayout
    private lateinit var mainMenu: RelativeLayout
    private lateinit var renbelio: ImageView
    private lateinit var playerFragment: PlayerFragment
    private lateinit var trackDetailsFragment: DetailsFragment

    /**
     * Milliseconds, as LocationRequest expects: updates are asked for about every 2000 ms and
     * accepted no faster than every 1000 ms.
     */
    private val INTERVAL: Long = 2000
    private val FASTEST_INTERVAL: Long = 1000

    /**
     * Request code passed to requestPermissions in checkPermissionForLocation and matched again in
     * onRequestPermissionsResult.
     */
    private val REQUEST_PERMISSION_LOCATION = 10
    internal lateinit var mLocationRequest: LocationRequest
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        try {
            trackDetailsFragment = supportFragmentManager.findFragmentById(R.id.details) as DetailsFragment
            playerFragment = supportFragmentManager.findFragmentById(R.id.player) as PlayerFragment
            mLocationRequest = LocationRequest()

            mainMenu = findViewById(R.id.main_menu)
            mainMenu.setOnClickListener(this)

            // The key is built from the stored route number, so userRoute 3 reads the map stored
            // under "3_route"; listOfTracks, contentFolder and preferences are not declared in
            // this class.
            listOfTracks = preferences.getMap("${preferences.getInt("userRoute")}_route")
            contentFolder = preferences.getString("contentFolder").toString()

            init()
            // Starts with the details fragment hidden and the pager's current page told it is
            // shown, before the adapter is set up.
            onCloseDetails(false)
            initAdapter()
            // Must run before onStart, which dereferences mediaConnection with !! when it binds.
            setMediaPlaybackService()
            // If permission is missing, this call starts a request, and onRequestPermissionsResult
            // starts the updates once it is granted.
            if (checkPermissionForLocation(this)) {
                startLocationUpdates()
            }

            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The GPS check runs whether or not location permission was granted; declining in the
            // dialog finishes the activity.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps()
            }

        }catch(err: Error){
        }catch (err: Exception){
        }

    }

    private fun init() {
        mainTitle = findViewById(R.id.main_title)
        mainTitle.text = getString(R.string.app_name)

        mainDrawerLayout = findViewById(R.id.main_drawer_layout)
        burger = findViewById(R.id.burger)
        close = findViewById(R.id.closeBtn)
        close.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                closeGameDialog()
            }
        })


        renbelio = findViewById(R.id.renbelio)
        renbelio.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                mainDrawerLayout.closeDrawer(GravityCompat.START)
                val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://tours.example"))
                try {
                    startActivity(sendIntent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        })

    }


    private fun initAdapter() {
        try {
            // Keeps two pages on each side of the current one alive, so their fragments stay
            // findable by tag.
            view_pager.offscreenPageLimit = 2
            view_pager.adapter = MainAdapter(applicationContext, supportFragmentManager)
            view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageSelected(position: Int) {
                    // The player fragment hears about every page change, whatever happens to the
                    // details fragment.
                    playerFragment.onPageSelected(position)
                    // If details are open, changing page closes them, and onCloseDetails notifies
                    // the current page itself; otherwise the newly selected page is told it is
                    // shown.
                    if (trackDetailsFragment.isVisible)
                        onCloseDetails(false)
                    else {
                        // Looks the page fragment up by the tag format FragmentPagerAdapter gives
                        // its pages; if no fragment has that tag the result is null and onShown is
                        // skipped.
                        val fragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${view_pager.currentItem}") as BaseFragment?
                        fragment?.onShown(position)
                    }


                }
            })
        }catch(err: Error){
        }catch (err: Exception){
        }

    }


    @SuppressLint("LogNotTimber")
    override fun onStart() {
        super.onStart()

        // playIntent acts as the "already bound" flag: it stays set until destroyService clears
        // it, so repeated onStart calls do not bind or start the service again.
        if(playIntent == null) {
            playIntent = Intent(applicationContext, MediaService::class.java)
            // The service is both bound, for direct calls through mediaService, and started, so it
            // is not tied only to this binding.
            bindService(playIntent, mediaConnection!!, Context.BIND_AUTO_CREATE)
            startService(playIntent)
        }
    }

    private fun setMediaPlaybackService() {
        this.mediaConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // The binder is cast to MediaService.MediaBinder, which only works for a binder
                // from a MediaService in this process.
                val mediaBinder = service as MediaService.MediaBinder
                this@MainActivity.mediaService = mediaBinder.service
                mediaBound = true
            }

            override fun onServiceDisconnected(name: ComponentName) {
                mediaBound = false
            }
        }
    }


    fun playTrack(track: Track, audioName: String){
        try {
            // Skips replay when the same track is playing, or is paused earlier than 500 before
            // trackLength; e.g. trackLength 60000, paused at 59700 on the same id, the condition
            // is false and the track restarts.
            if (mediaService != null && mediaService!!.trackId == track.id && (!mediaService!!.isNotPlaying || mediaService!!.position < (mediaService!!.trackLength - 500)))
                return
            // If the service is not bound yet the call does nothing, and the player fragment is
            // not updated either.
            mediaService?.also {
                playerFragment.onTrackSelected(track)
                it.playTrack(track, audioName)
            }
        }catch(err: Error){
        }catch (err: Exception){
        }

    }



    private fun buildAlertMessageNoGps() {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", object : DialogInterface.OnClickListener{
                        override fun onClick(dialog : DialogInterface, id: Int) {
                            // Opens the system location settings so the user can turn GPS on.
                            this@MainActivity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 11)
                        }
                    })
                    .setNegativeButton("No", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog:DialogInterface, id:Int) {
                            dialog.cancel()
                            this@MainActivity.finish()
                        }
                    })
            val alert: AlertDialog = builder.create()
            alert.show()

        }catch(err: Error){
        }catch (err: Exception){
        }

    }

    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Only the newest location in each batch is handled.
            onLocationChanged(locationResult.lastLocation)
        }
    }

    protected fun startLocationUpdates() {
        // Configure the location request to start receiving updates
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest.interval = INTERVAL
        mLocationRequest.fastestInterval = FASTEST_INTERVAL
        // Create LocationSettingsRequest object using location request

        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest)
        val locationSettingsRequest = builder.build()

        // Check whether location settings are satisfied
        val settingsClient = LocationServices.getSettingsClient(this)
        // The settings check's result is not awaited; updates are requested right after
        // regardless.
        settingsClient.checkLocationSettings(locationSettingsRequest)

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        // Either fine or coarse permission is enough to request updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            // No location permission granted, so no updates are requested
            return
        }
        // Looper.myLooper() is the looper of the calling thread; called from onCreate or the
        // permission callback, that is the main thread, so fixes arrive there.
        mFusedLocationProviderClient!!.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback,
                Looper.myLooper()
        )
    }

    lateinit var mLastLocation : Location
    fun onLocationChanged(location: Location){
        try {
            mLastLocation = location
            // currentLat and currentLon are not declared here; they receive every fix.
            currentLat = mLastLocation.latitude
            currentLon = mLastLocation.longitude
            listOfTracks.forEach { point ->

                try {
                    val dist = measureDistance(mLastLocation.latitude, mLastLocation.longitude, point.latitude, point.longitude)
                    Log.e("Distance", "point: ${point.id} distance${dist}")
                    // Distance is in meters, so point.radius is compared as meters.
                    if ((dist) < point.radius) {
                        val i = listOfTracks.indexOf(point)
                        if (i != -1) {
                            // Details open when no service is bound or the bound trackId differs
                            // from the point's list index plus one; details are opened for index
                            // point.id - 1.
                            if (mediaService == null || mediaService?.trackId != (i + 1)) {
                                onOpenDetails(point.id - 1)
                            }

                        }
                    }
                }catch(err: Error){
                }
            }
        }catch(err: Error){
        }catch (err: Exception){
        }

    }


    companion object {

        // Haversine distance between two coordinates, in meters
        fun measureDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double) : Double{

            // R is the Earth radius in kilometres, which is why the result is multiplied by 1000.
            val R = 6378.137
            val dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180
            val dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180
            // Haversine term a; c is the central angle. Example: points 0.001° of latitude apart
            // give dLat ≈ 1.745e-5 rad, a ≈ 7.6e-11, c ≈ 1.745e-5, and R·c·1000 ≈ 111.3 meters.
            val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1 * Math.PI / 180) * cos(lat2 * Math.PI / 180) * sin(dLon / 2) * sin(dLon / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))

            return R * c * 1000
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first result is checked, matching the single permission requested in
            // checkPermissionForLocation.
            REQUEST_PERMISSION_LOCATION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns true below Android M, where permissions are granted at install; otherwise it returns
     * false and starts a request when fine location is missing.
     */
    fun checkPermissionForLocation(context: Context): Boolean {
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check Permissions Now
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // ask for permission
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_LOCATION)
                result = false
            }
        }

        return result
    }

    fun onOpenDetails(position: Int) {
        try {
            openDetails = true
            burger.setImageResource(R.drawable.burger_back)
            mainTitle.text = getString(R.string.back_to_list)

            // A position past the end of the list marks the last track chosen and closes details
            // instead of opening them.
            if (position < listOfTracks.size) {
                listOfTracks[position].isChosen = true

                // Reaching the first stop records startTime once; later visits keep the first
                // value.
                if (position == 0  && !preferences.has("startTime"))
                    preferences.putLong("startTime", System.currentTimeMillis())
                // Fragment, onShown and track flags are updated only when details were hidden, so
                // a repeated call while details are open only resets title and icon.
                if (trackDetailsFragment.isHidden)
                    supportFragmentManager.beginTransaction()
                            .let { transaction ->
                                transaction.show(trackDetailsFragment).commit()
                                trackDetailsFragment.onShown(position)
                                // notifyTrackList matches on id, and position + 1 is passed
                                // because positions here are zero-based.
                                notifyTrackList(position + 1)
                            }
            } else {
                listOfTracks[listOfTracks.size - 1].isChosen = true
                onCloseDetails(true)
            }
        }catch(err: Error){
        }catch (err: Exception){
        }

    }

    fun onCloseDetails(switchToList: Boolean) {

        try {
            openDetails = false
            burger.setImageResource(R.drawable.menu)
            mainTitle.text = getString(R.string.app_name)
            // switchToList sends the pager back to page 0; a page change made here fires
            // onPageSelected in initAdapter.
            if (switchToList && view_pager.currentItem != 0)
                view_pager.currentItem = 0
            // onHidden runs even when details were already hidden, as on the call from onCreate.
            trackDetailsFragment.onHidden()

            supportFragmentManager.beginTransaction()
                    .let { transaction ->
                        transaction.hide(trackDetailsFragment).commit()
                        val fragment = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:${view_pager.currentItem}") as BaseFragment?
                        fragment?.onShown(0)
                    }
        }catch(err: Error){
        }catch (err: Exception){
        }

    }

    val viewPager : ViewPager
    get() = view_pager


    private fun notifyTrackList(pos: Int){
        // Exactly the tracks whose id equals pos get isPlaying true; every other track is reset to
        // false.
        listOfTracks.forEach { if (it.id == pos) it.isPlaying = true else it.isPlaying = false }
    }

    override fun onClick(p0: View?) {
        try {
            when (p0?.id) {
                R.id.main_menu -> {
                    // Same branching as onBackPressed, minus the exit dialog: close details first,
                    // else toggle the drawer.
                    if (openDetails)
                        onCloseDetails(true)
                    else {
                        if (mainDrawerLayout.isDrawerOpen(GravityCompat.START))
                            mainDrawerLayout.closeDrawer(GravityCompat.START)
                        else mainDrawerLayout.openDrawer(GravityCompat.START)
                    }
                }
            }
        }catch(err: Error){
        }catch (err: Exception){
        }


    }

    fun destroyService() {
        // Bound or not yet connected, the binding made in onStart is released and the service
        // stopped; playIntent is cleared after, so a second call never unbinds twice.
        if (playIntent != null) {
            mediaBound = false
            unbindService(mediaConnection!!)
            stopService(playIntent)
            playIntent = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Location updates are removed before the service is released, so no fix can open details
        // during teardown.
        mFusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
        destroyService()
    }



    private fun closeGameDialog(){
        try{
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.close_alert_q))
            builder.setCancelable(true)

            builder.setNegativeButton(
                    getString(R.string.close_alert_no),
                    DialogInterface.OnClickListener {
                        // Declining only closes the drawer, where the close button that opens this
                        // dialog sits.
                        dialog, id -> mainDrawerLayout.closeDrawer(GravityCompat.START)
                    })
            builder.setPositiveButton(
                    getString(R.string.close_alert_yes),
                    DialogInterface.OnClickListener {
                        dialog, id -> onBYE()

                    })

            val alert = builder.create()
            alert.show()
        }catch(err: Error){
        }catch (err: Exception){
        }

    }

    fun onBYE(){
        startActivity(Intent(this, MenuStartActivity::class.java))
        // Calls the superclass finish directly after launching the start menu activity, so this
        // screen leaves the back stack.
        super.finish()
    }

    override fun onBackPressed() {
        try {
            // A notification left by a stopped track is cleared on every back press, before
            // navigation is decided.
            if( mediaService != null && mediaService!!.isNotPlaying)
                mediaService!!.cancelNotification()
            if (openDetails) {
                onCloseDetails(true)
            } else {
                if (mainDrawerLayout.isDrawerOpen(GravityCompat.START))
                    mainDrawerLayout.closeDrawer(GravityCompat.START)
                else
                    closeGameDialog()
            }
        }catch(err: Error){
        }catch (err: Exception){
        }

    }



}
