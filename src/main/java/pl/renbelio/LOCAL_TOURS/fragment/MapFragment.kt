/*
 * Shows a Google map with one numbered marker for each track flagged for the map, and keeps the
 * camera on the current location until the user touches the map. onCreateView inflates the map,
 * connects a location client and sets the rest up in the map-ready callback: markers, info
 * windows, map settings and a repeating camera update. The shared flag updateViewFromLocation ties
 * the parts together: the touch wrapper clears it, the my-location button sets it, and the
 * repeating update checks it on each tick. The lifecycle overrides pass events on to the MapView,
 * which needs them to work.
 */
package pl.renbelio.LOCAL_TOURS.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseFragment
import pl.renbelio.LOCAL_TOURS.currentLat
import pl.renbelio.LOCAL_TOURS.currentLon

@SuppressLint("LogNotTimber")
class MapFragment : BaseFragment() {

  private val layout = R.layout.fragment_map
  override fun getLayout(): Int = layout

  private var googleApiClient: GoogleApiClient? = null
  internal var mMap: GoogleMap? = null
  lateinit private var googleMapView: MapView
  /**
   * Starts true so the camera follows the location from the first tick.
   */
  internal var updateViewFromLocation = true

  private var locationManager: LocationManager? = null

  private var mMapIsTouched = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

    val mView = inflater.inflate(R.layout.fragment_map, container, false)

    googleMapView = mView.findViewById(R.id.mapView)

    // MapView needs its lifecycle forwarded, starting with onCreate, before getMapAsync.
    googleMapView.onCreate(savedInstanceState)

    try {
      MapsInitializer.initialize(activity!!.applicationContext)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    googleApiClient = GoogleApiClient.Builder(activity!!.applicationContext).addApi(LocationServices.API).build()
    googleApiClient!!.connect()


    googleMapView.getMapAsync(OnMapReadyCallback { mapReady ->
      mMap = mapReady
      locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager


      // The request is asynchronous, so on a first run the check below still fails and the
      // my-location layer stays off for this view.
      if (ContextCompat.checkSelfPermission(this.context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(
          this.activity!!,
          arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
          MY_PERMISSION_ACCESS_FINE_LOCATION
        )
      }

      if (ContextCompat.checkSelfPermission(this.context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        mMap!!.setMyLocationEnabled(true)
      }

      mMap!!.setOnMyLocationButtonClickListener {
        Log.d("GMF", "Clicked Location Button")
        updateViewFromLocation = true
        // Returning false keeps the map's default behavior of moving the camera to the user's
        // location.
        false
      }

      val clat = 49.915079
      val clon = 19.874371
      LatLng(clat, clon)


      try {

        for (i in tracks.indices) {
          val track = tracks[i]
          if (track.isMap) {
            val trackLatLng = LatLng(track.latitude, track.longitude)
            val trackTitle = "${track.id}. ${track.name}"
            // The 100x100 icon is drawn at x = -10 onto this 80-pixel-wide bitmap, so 10 pixels
            // are cut from each side.
            val bmOverlay = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmOverlay)
            val paint = Paint()
            paint.textSize = 45f
            paint.color = Color.WHITE

            val optionDecodeBitmap = BitmapFactory.Options()
            optionDecodeBitmap.inMutable = true
            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.mapmarker, optionDecodeBitmap)
            val markerBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true)

            canvas.drawBitmap(markerBitmap, -10f, 0f, paint)

            // Track number drawn over the marker icon
            canvas.drawText("${if (track.id < 10) " " else ""}${track.id}", 15f, 65f, paint)
            // An anchor of (0.5, 1) puts the bottom center of the icon on the track's position, so
            // the point of the pin marks the spot.
            mMap!!.addMarker(MarkerOptions().position(trackLatLng).title(trackTitle).icon(BitmapDescriptorFactory.fromBitmap(bmOverlay)).anchor(0.5f, 1f))
          }
        }

      } catch (e: Throwable) {
        // Any failure while adding markers returns here and skips all setup below: listeners, map
        // type, info window adapter and the camera updates.
        return@OnMapReadyCallback
      }



      mMap!!.setOnInfoWindowClickListener { marker ->

        kotlin.run {
          // Marker titles start with the track id followed by a dot
          val title = marker.title
          // For a title "12. Name", splitting on "." gives "12", so tracks[11] is used. This
          // relies on each track sitting at index id - 1 in tracks.
          val splitIndex = title.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()

          val track = tracks[splitIndex - 1]

          // Only enabled tracks open details and start playback. Disabled ones just keep their
          // info window shown.
          if (track.isEnabled) {
            mainActivity?.onOpenDetails(splitIndex - 1)
            mainActivity?.playTrack(track, track.stringWithLeadingZeros)
          }
        }
      }

      mMap!!.mapType = GoogleMap.MAP_TYPE_HYBRID

      mMap!!.uiSettings.isMapToolbarEnabled = false

      mMap!!.uiSettings.isZoomControlsEnabled = true

      // Titles are shown through popup_map inside the default window frame.
      mMap!!.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

      // Recenter the camera on the current location every 5 seconds, until a touch stops the following
      disposable.add(
        Observable.interval(0, 5000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
          .subscribe(Consumer {
                   try {
                     // After a touch, ticks keep firing but return here until the location button
                     // sets the flag again.
                     if (!updateViewFromLocation) return@Consumer

                     val updateLatLng = LatLng(currentLat, currentLon)
                     // Bearing 180 points the camera south, so the map shows south at the top.
                     val cameraPosition = CameraPosition.Builder().target(updateLatLng).zoom(15f).bearing(180f).build()

                     mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

                   } catch (e: Throwable) {
                   }
          }, Consumer { throwable -> }
        ))
    })

    // Wrapping the inflated view lets the wrapper see every touch before the map receives it.
    val touchableWrapper = TouchableWrapper(this.context!!)
    touchableWrapper.addView(mView)

    return touchableWrapper




  }

  override fun onResume() {
    super.onResume()
    googleMapView.onResume()
  }

  override fun onPause() {
    super.onPause()
    googleMapView.onPause()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Pairs with the connect call in onCreateView.
    googleApiClient?.disconnect()
  }

  override fun onDestroy() {
    super.onDestroy()
    googleMapView.onDestroy()
  }

  override fun onLowMemory() {
    super.onLowMemory()
    googleMapView.onLowMemory()
  }

  override fun onShown(position: Int) {
  }

  companion object {

    /**
     * Request code sent with the location permission request. requestPermissions is called on the
     * activity, so the result goes to the activity.
     */
    const val MY_PERMISSION_ACCESS_FINE_LOCATION = 12
  }

  internal inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

    @SuppressLint("InflateParams")
    private val markerView: View = activity!!.layoutInflater.inflate(R.layout.popup_map, null)

    override fun getInfoWindow(marker: Marker): View? {

      // Returning null makes the map draw its default window frame and ask getInfoContents for the
      // inner content.
      return null
    }

    override fun getInfoContents(marker: Marker): View {
      val text = markerView.findViewById<TextView>(R.id.title)
      text.text = marker.title
      return markerView
    }
  }

  // Touching the map stops the view from following the location
  private inner class TouchableWrapper(context: Context) : FrameLayout(context) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
      when (ev.action) {
        MotionEvent.ACTION_DOWN -> {
          mMapIsTouched = true
          updateViewFromLocation = false
        }
        MotionEvent.ACTION_UP -> mMapIsTouched = false
      }
      // The super call returns false, so events still reach the map. The wrapper only watches
      // them.
      return super.onInterceptTouchEvent(ev)
    }
  }
}
