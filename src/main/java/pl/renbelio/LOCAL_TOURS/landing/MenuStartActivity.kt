/*
 * Shows a non-cancelable preloader, checks connectivity and, when online, downloads a zipped map
 * archive, extracts it and parses the route and track JSON files into lists kept in preferences.
 * When offline, an earlier extracted Maps folder lets the screen just close the preloader, and
 * without one a retry dialog loops back into checkInternet. Control runs from checkInternet to
 * downloadFilleJson, writeResponseBodyToDisk, unzip, setRouteList and finally setCoordinateLists,
 * with network or disk failures falling back to checkInternet. The shared alertDialog must be
 * created by showPreloader before checkInternet runs, because each step that ends the flow
 * dismisses it with !!.
 */
package pl.renbelio.LOCAL_TOURS.landing

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile

import okhttp3.ResponseBody

import org.json.JSONArray

import pl.renbelio.LOCAL_TOURS.Constants
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseActivity
import pl.renbelio.LOCAL_TOURS.download.Download
import pl.renbelio.LOCAL_TOURS.models.Route
import pl.renbelio.LOCAL_TOURS.models.Track
import pl.renbelio.LOCAL_TOURS.utils.DownloadApi
import pl.renbelio.LOCAL_TOURS.utils.InternetCheck

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Start menu screen that also prepares the map data used by the route screens.
 */
class MenuStartActivity : BaseActivity() {
    var dialogBuilder: AlertDialog.Builder? = null
    /**
     * Handle of the preloader dialog; every end of the loading chain, success or failure,
     * dismisses it.
     */
    var alertDialog: AlertDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        // Any Error or Exception during setup is swallowed, so the layout still shows; a failure
        // before the listeners are set leaves the buttons unwired.
        try {
            Fabric.with(this, Crashlytics())
            // This has to come before checkInternet, whose callbacks dismiss alertDialog.
            showPreloader()
            checkInternet()
            findViewById<Button>(R.id.StartBtn).setOnClickListener {
                val i = Intent(this@MenuStartActivity, UserSelectRoute::class.java)
                startActivity(i)
            }
            findViewById<Button>(R.id.AppInfoBtn).setOnClickListener {
                val i = Intent(this@MenuStartActivity, MenuInfoActivity::class.java)
                startActivity(i)
            }
            // The result is ignored; this call only triggers the location prompt at startup.
            isLocationPermission()
        } catch (error: Error){

        } catch (exception: Exception) {

        }
    }

    /**
     * The progress layout is wrapped in an AlertDialog made non-cancelable, so it stays up until
     * the loading chain dismisses it.
     */
    private fun showPreloader() {
        try {
            val inflater = LayoutInflater.from(this)
            val subView =
                inflater.inflate(R.layout.progress_dialog_layout, null)
            dialogBuilder = AlertDialog.Builder(this).setView(subView)
            alertDialog = dialogBuilder!!.show()
            alertDialog!!.setCancelable(false)
        } catch (error: Error){
        } catch (exception: Exception) {
        }
    }

    /**
     * InternetCheck passes a boolean to the lambda. Offline, the presence of the Maps folder
     * decides between reusing earlier data and asking the user to retry; online, the archive is
     * fetched.
     */
    fun checkInternet() {
        try {
            InternetCheck { internet: Boolean ->
                if (!internet) {
                    // Maps is the folder unzip creates from Maps.zip, so its existence means an
                    // earlier download was extracted.
                    val filesDir = File(applicationContext.getExternalFilesDir(null)
                        .toString() + File.separator + "Maps")
                    if (!filesDir.isDirectory) {
                        showConectionDialog()
                    } else {
                        Log.e("Aplikacja: ", "Offline")
                        alertDialog!!.dismiss()
                    }
                } else {
                    try {
                        if (isStoragePermission()) {
                            downloadFilleJson("https://tours.example/App/app_oswiecim_bus/Maps.zip")
                        } else {
                            checkInternet()
                        }

                    } catch (ex: IOException) {
                    }
                }
            }
        } catch (e: IOException) {
            Log.e("checkInternet(): Error", e.toString())
        } catch (error: Error){
            Log.e("checkInternet(): Error", error.toString())
        } catch (exception: Exception) {
            Log.e("checkInternet(): Error", exception.toString())
        }
    }

    /**
     * The only button re-runs checkInternet, which forms a retry loop that ends once a connection
     * or an extracted Maps folder is found.
     */
    private fun showConectionDialog() {
        try {
            val builder: AlertDialog.Builder = AlertDialog.Builder (this)
            builder.setMessage(getString(R.string.isConected))
            builder.setCancelable(false)

            builder.setPositiveButton(
                "Ok",
                DialogInterface.OnClickListener { _, _ ->
                    checkInternet()
                })
            val alert: AlertDialog = builder.create()
            alert.show()
        } catch (error: Error){
        } catch (exception: Exception) {
        }
    }

    /**
     * The call is enqueued, so the result arrives in onResponse or onFailure instead of blocking
     * this thread.
     */
    private fun downloadFilleJson(url: String) {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://tours.example")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val downloadService: DownloadApi = retrofit.create(DownloadApi::class.java)
        val call = downloadService.downloadFileWithDynamicUrlSync(url)
        call.enqueue(object :
            Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>?,
                response: Response<ResponseBody?>?
            ) {
                try {
                    if (response != null) {
                        if (response.isSuccessful) {
                            // Nazwa pliku musi być ta sama co na serwerze
                            // lub uzupelniona z naszej strony
                            object : AsyncTask<Void, Void, Void>() {
                                override fun doInBackground(vararg voids: Void): Void? {
                                    val writtenToDisk: Boolean =
                                        writeResponseBodyToDisk(response.body())
                                    if (writtenToDisk) {
                                        val baseUrl: String =
                                            response.raw().request().url().toString()
                                        // The name is the last path segment of the request URL,
                                        // e.g. ".../Maps.zip" gives "Maps.zip", the same name
                                        // writeResponseBodyToDisk saves to.
                                        val fileName: String =
                                            baseUrl.substring(baseUrl.lastIndexOf('/') + 1)
                                        val file = File(applicationContext.getExternalFilesDir(
                                            null
                                        ).toString() + File.separator + fileName)
                                        // Only the archive is removed; the extracted Maps folder
                                        // stays and is what later offline starts look for.
                                        file.delete()
                                        setRouteList()
                                    } else {
                                        // A failed write or extraction restarts the whole check,
                                        // which downloads again while online.
                                        checkInternet()
                                    }
                                    return null
                                }
                            }.execute()
                        } else if (File(applicationContext.getExternalFilesDir(null).toString() + File.separator + "Maps").isDirectory) {
                            // A server error is met as offline is: an earlier Maps folder is used,
                            // and without it the user is asked to retry.
                            alertDialog!!.dismiss()
                        } else {
                            // With no earlier data and a server error, the user gets the retry
                            // dialog.
                            runOnUiThread { showConectionDialog() }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>?,
                t: Throwable?
            ) {
                // A network failure goes back through checkInternet, which then picks the offline
                // path or tries the download again.
                checkInternet()
            }
        })
    }

    // Saves the downloaded archive as Maps.zip and extracts it next to itself
    fun writeResponseBodyToDisk(body: ResponseBody?): Boolean {
        // The archive always goes to Maps.zip in the external files dir, whatever name the server
        // uses.
        try {
            val file = File(applicationContext.getExternalFilesDir(null).toString() + File.separator + "Maps.zip")
            var output: OutputStream? = null
            var inputStream: InputStream? = null
            try {
                val buffer = ByteArray(4096)
                // contentLength is only used in the progress log; OkHttp reports -1 when the
                // length is unknown.
                val fileSize = body?.contentLength()
                var totalRead: Long = 0
                var read: Int
                inputStream = body?.byteStream()
                output = FileOutputStream(file)
                // read returns the byte count or -1 at the end; a 10000-byte body gives chunks of
                // 4096, 4096 and 1808, then -1.
                while (inputStream?.read(buffer).also { read = it!! } != -1) {
                    // Only read bytes are written, because the final chunk is usually shorter than
                    // the buffer.
                    output.write(buffer, 0, read)
                    totalRead += read.toLong()
                    Log.e("Maps File: ", "file download: $totalRead of $fileSize")
                }
                output.flush()
                // The result of the whole method is the extraction result, so true means the
                // archive is both saved and unpacked.
                return file.unzip()
            } catch (e: IOException) {
                // Any stream or extraction IOException, including a ZipException from a broken
                // archive, yields false and the caller restarts the check.
                return false
            } finally {
                // The streams are closed in finally, so they are released on success and on
                // failure.
                inputStream?.close()
                output?.close()
            }
        } catch (e: IOException) {
            return false
        }
    }

    // Extracts all file entries into unzipLocationRoot, by default a folder named after the archive
    private fun File.unzip(unzipLocationRoot: File? = null): Boolean {
        // By default the archive Maps.zip under dir D extracts into D/Maps.
        val rootFolder = unzipLocationRoot
            ?: File(
                parentFile.absolutePath
                        + File.separator + nameWithoutExtension
            )
        if (!rootFolder.exists()) {
            rootFolder.mkdirs()
        }
        // The canonical root is computed once so every entry's resolved path can be compared
        // against it.
        val rootPath = rootFolder.canonicalPath
        ZipFile(this).use { zip ->
            zip
                .entries()
                .asSequence()
                .map {
                    // Each entry is paired with its target file under the root; the pair is
                    // destructured below as entry and output.
                    Download.ZipIO(
                        it,
                        File(rootFolder.absolutePath + File.separator + it.name)
                    )
                }
                .filter { isInsideFolder(it.output, rootPath) }
                .map {
                    // Parent folders are created for each kept entry, so files in nested folders
                    // extract even without separate directory entries.
                    it.output.parentFile?.apply {
                        if (!exists()) {
                            mkdirs()
                        }
                    }
                    it
                }
                .filter {!it.entry.isDirectory }
                .forEach { (entry, output) ->
                    zip.getInputStream(entry).use { input ->
                        output.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            // True is returned only after every kept entry is copied; an exception from ZipFile
            // leaves the method and reaches the caller's catch.
            return true
        }
    }

    private fun isInsideFolder(file: File, folderPath: String): Boolean {
        val path = file.canonicalPath
        // The separator check stops a sibling like /d/Maps2/x from matching the root /d/Maps,
        // while the root path itself still counts as inside.
        return path == folderPath || path.startsWith(folderPath + File.separator)
    }

    @SuppressLint("LogNotTimber")
    fun setRouteList() {
        try {
            // The archive holds its own Maps folder, so after extraction the files sit under
            // Maps/Maps.
            val file =
                File(getExternalFilesDir(null).toString() + File.separator + "Maps/Maps/Routes.json")
            val text = file.readText()
            val jsonRoutes = JSONArray(text)
            // routeCount is stored before parsing, so it is saved even if a later entry fails;
            // setCoordinateLists reads it back.
            preferences.putInt("routeCount", jsonRoutes.length())
            val routes = ArrayList<Route>()
            for (i in 0 until jsonRoutes.length()) {
                // id and version are strings in the JSON and are parsed with toInt; a non-numeric
                // value throws NumberFormatException, which the Exception branch handles.
                val id = jsonRoutes.getJSONObject(i).getString("id")
                    .toInt()
                val route = Route()
                route.id = id
                route.name = jsonRoutes.getJSONObject(i).getString("name")
                route.language = jsonRoutes.getJSONObject(i).getString("language")
                route.description = jsonRoutes.getJSONObject(i).getString("description")
                route.startLatitude = jsonRoutes.getJSONObject(i).getDouble("startLatitude")
                route.startLongtitude = jsonRoutes.getJSONObject(i).getDouble("startLongtitude")
                route.version = jsonRoutes.getJSONObject(i).getString("version")
                    .toInt()
                route.folder = jsonRoutes.getJSONObject(i).getString("folder")
                route.isVisible = jsonRoutes.getJSONObject(i).getBoolean("isVisible")
                routes.add(route) }
            // Route ids are 1-based positions in the stored list
            val routesList=ArrayList<Route>()
            // The list is filled with empty Route objects first, because ArrayList.set needs the
            // index to exist already.
            for(x in 0 until routes.size)
                routesList.add(Route())
            for(i in 0 until routes.size)
                // Every id from 1 to n must appear once. For ids 3,1,2 the routes go to slots
                // 2,0,1. An id of 0 or above n throws, and the catch below closes the preloader.
                // A duplicated id leaves an empty Route() in the slot of the missing one.
                routesList[routes[i].id-1] = routes[i]
            preferences.putRoute("routesList",routesList)
            // Track lists load only after the route list is stored.
            setCoordinateLists()
        } catch (e: IOException) {
            Log.e("setRouteList()", e.toString())
            // Any file or parse failure here closes the preloader without marking the data ready,
            // so a bad file is not downloaded again and again.
            alertDialog!!.dismiss()
        } catch (error: Error){
            Log.e("setRouteList()", error.toString())
            alertDialog!!.dismiss()
        } catch (exception: Exception) {
            Log.e("setRouteList()", exception.toString())
            alertDialog!!.dismiss()
        }
    }

    @SuppressLint("LogNotTimber")
    private fun setCoordinateLists() {
        try {
            var tracks: ArrayList<Track>
            // With routeCount 2, this reads 1_Map.json and 2_Map.json and stores them under
            // 1_route and 2_route.
            val number = preferences.getInt("routeCount")
            for (i in 1..number) {
                Log.d("Maps file: ", i.toString())
                val file =
                    File(getExternalFilesDir(null).toString() + File.separator + "Maps/Maps/" + i.toString() + "_Map.json")
                val text = file.readText()
                // A fresh list per route keeps one route's tracks out of the next.
                tracks = ArrayList<Track>()
                val array = JSONArray(text)
                for (j in 0 until array.length()) {
                    val track = Track()
                    track.id = array.getJSONObject(j).getString("id")
                        .toInt()
                    Log.d("Maps file id: ", j.toString())
                    track.name = array.getJSONObject(j).getString("name")
                    track.description = array.getJSONObject(j).getString("description")
                    track.latitude = array.getJSONObject(j).getDouble("latitude")
                    // The JSON key is spelled "longtitude" and the lookup has to match it.
                    track.longitude = array.getJSONObject(j).getDouble("longtitude")
                    track.radius = array.getJSONObject(j).getString("radius")
                        .toInt()
                    // Every loaded track starts enabled and not playing, whatever the file says.
                    track.isEnabled = true
                    track.isMap=array.getJSONObject(j).getBoolean("isMap")
                    track.isPlaying = false
                    tracks.add(track)
                }
                val tracksList=ArrayList<Track>()
                for(x in 0 until tracks.size)
                    tracksList.add(Track())
                for(x in 0 until tracks.size)
                    // This uses the same 1-based placement as routes. Each track id must lie in
                    // 1..tracks.size, or the map load stops there and the preloader closes.
                    tracksList[tracks[x].id-1] = tracks[x]
                // Each route's tracks go under their own key, built from the route's position i.
                preferences.putMap("${i}_route",tracksList)
            }
            // Only this branch marks the data as ready and closes the preloader. With a routeCount
            // of 0 the loop never runs and no route key is needed.
            if(number == 0 || preferences.has("${number}_route")) {
                preferences.putBoolean("routs_file_was_downloading", true)
                alertDialog!!.dismiss()
            }
        } catch (e: IOException) {
            Log.e("setCoordinateLists()", e.toString())
            // A missing n_Map.json or a bad field also closes the preloader.
            alertDialog!!.dismiss()
        } catch (error: Error){
            Log.e("setCoordinateLists()", error.toString())
            alertDialog!!.dismiss()
        } catch (exception: Exception) {
            Log.e("setCoordinateLists()", exception.toString())
            alertDialog!!.dismiss()
        }
    }

    private fun isStoragePermission(): Boolean {

        return if (Build.VERSION.SDK_INT >= 23) {
            // Either check passing for the write permission is enough to return true.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this@MenuStartActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                // The request is shown, but true is still returned, so the download starts without
                // waiting for the user's answer.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.STORAGE_PERMISSIONS_REQUEST)
                true
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            true
        }
    }

    /**
     * On API 23 and above, fine location is requested at runtime when it is not yet granted.
     */
    private fun isLocationPermission(): Boolean {

        return if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                // This returns false while the prompt is open, and onCreate does not use the result.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.LOCATION_REQUEST_PERMISSION)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            true
        }
    }

    // Back navigation is disabled on the start screen
    override fun onBackPressed() {

    }
}
