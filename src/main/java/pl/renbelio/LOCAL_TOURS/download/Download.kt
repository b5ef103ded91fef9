/*
 * Downloads a zip archive named by the intent's link extra, extracts it beside itself in the app's
 * external files folder, stores the version and opens MainActivity. onCreate reads the extras,
 * starts a one-second ticker that copies the progress fields into the labels, then runs the
 * connectivity check. A positive check leads to downloadFile, whose success callback writes and
 * unzips the body on an AsyncTask thread. The progress fields are written by that background loop
 * and read by the ticker on the main thread. Most failure paths lead back to the connectivity
 * check, either directly or through the dialog, so the screen keeps retrying until a download
 * succeeds.
 */
package pl.renbelio.LOCAL_TOURS.download

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import okhttp3.ResponseBody

import pl.renbelio.LOCAL_TOURS.Constants
import pl.renbelio.LOCAL_TOURS.MainActivity
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseActivity
import pl.renbelio.LOCAL_TOURS.utils.DownloadApi
import pl.renbelio.LOCAL_TOURS.utils.InternetCheck

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Download : BaseActivity() {
   private lateinit var progressBar: ProgressBar
   private lateinit var progressStrind: TextView
   private lateinit var sizeStrind: TextView
   /**
    * Last computed percent, written by writeResponseBodyToDisk on the background thread and shown
    * by the ticker each second.
    */
   private var progressInt: Int = 0
   /**
    * Stays empty until the first chunk is written, so before then the ticker shows just " / ".
    */
   private var fileSizeString = ""
   private var downloadSizeString = ""
   /**
    * Archive name without extension: it names the zip file, the extraction folder and the
    * preferences key.
    */
   private lateinit var link: String
   /**
    * Must be a decimal integer string, because on success it is stored with toInt.
    */
   private lateinit var version: String
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_download)
      try {
         progressBar = findViewById(R.id.progressBar)
         progressStrind = findViewById(R.id.progresString)
         sizeStrind = findViewById(R.id.sizeString)
         progressStrind.text = "0%"
         sizeStrind.text = "0 MB"
         // Both extras are required; a missing one throws here, and the empty catch leaves the
         // screen at zero without starting the download.
         link = intent.getStringExtra("link")!!
         version = intent.getStringExtra("version")!!
         Log.e("link", link)
         Log.e("version", version)
         // The ticker starts before the check so the labels refresh from the first chunk written.
         startObservable()
         checkInternet()
      } catch (e: Throwable) {
      }
   }

   private fun startObservable() {
      try {
         // Ticks at once and then every second on the main thread, so the label writes below run
         // on the UI thread; the empty error handler swallows errors.
         disposable.add(Observable
            .interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
               progressStrind.text = "0%"
               progressStrind.text = "$progressInt%"
               sizeStrind.text = "0 MB"
               sizeStrind.text = "$downloadSizeString / $fileSizeString"
            }) {
            })
      } catch (e: Throwable) {
      }
   }


   /**
    * Entry point of the retry loop. InternetCheck reports a boolean to the lambda: false opens the
    * blocking dialog, and true starts the download once isStoragePermission returns true.
    */
   fun checkInternet() {
      try {
         InternetCheck { internet ->
            if (!internet) {
               showConectionDialog()
            } else if (internet) {
               try {
                  Log.e("Permission()", isStoragePermission().toString())
                  if (isStoragePermission()) {
                     downloadFile(link, version)
                  }
               } catch (e: IOException) {
               }

            }
         }
      } catch (e: Throwable) {
      }
   }


   private fun showConectionDialog() {
      try {
         val dialog: AlertDialog
         val builder = AlertDialog.Builder(this)
         builder.setMessage(getString(R.string.isConected))

         // Not cancelable, so OK is the only way out; it runs checkInternet again, which repeats
         // the dialog until a connection is found.
         builder.setCancelable(false)
         builder.setPositiveButton("Ok") { dialog, which ->
            checkInternet()
         }


         dialog = builder.create()
         dialog.show()
      } catch (e: Throwable) {
      }
   }


   private fun downloadFile(link: String, version: String) {
      val downloadService = Retrofit.Builder()
         .baseUrl("https://downloads.example")
         .addConverterFactory(
            GsonConverterFactory.create()
         )
         .build()
         .create( DownloadApi::class.java)

      // The last path segment of this URL is link plus .zip, and onResponse later reads that
      // segment back to find the archive to delete.
      val call = downloadService.downloadFileWithDynamicUrlSync("https://downloads.example/App/app_oswiecim_bus/$link.zip")

      // Writing and unzipping are blocking stream and file work, so they run in doInBackground
      // rather than directly in this callback.
      call.enqueue(object : Callback<ResponseBody?> {
         override fun onResponse(
            call: Call<ResponseBody?>?,
            response: Response<ResponseBody?>?
         ) {
            try {
               if (response != null) {
                  // A null response does nothing further; an unsuccessful one shows the connection
                  // dialog on the UI thread.
                  if (response.isSuccessful) {
                     @Suppress("StaticFieldLeak")
                     object : AsyncTask<Void?, Void?, Void?>() {
                        override fun doInBackground(vararg voids: Void?): Void? {
                           if (writeResponseBodyToDisk(
                                 response.body(),
                                 link,
                                 version
                              )
                           ) {
                              Log.e("Download " + link, "true")
                              // Worked example: for link tour1 the request URL ends in tour1.zip,
                              // so fileName is tour1.zip, the same archive writeResponseBodyToDisk
                              // wrote. It is deleted after extraction, which leaves only the tour1
                              // folder.
                              var fileName =
                                 response.raw().request().url().toString()
                                    .substring(
                                       response.raw().request().url().toString().lastIndexOf('/') + 1,
                                       response.raw().request().url().toString().length
                                    )

                              val file = File(applicationContext.getExternalFilesDir(null).toString() + File.separator + fileName)
                              file.delete()
                              Log.e("Delete() " + link, "deleted")
                              // Stored only after both the write and the unzip succeed, keyed by
                              // link with the numeric version.
                              preferences.putInt(link, version.toInt())
                              startMainActivity(link)
                           } else {
                              Log.e("Download " + link, "error")
                              // A failed write or unzip restarts the check from this background
                              // thread.
                              checkInternet()
                           }
                           return null
                        }
                     }.execute()
                  } else {
                     runOnUiThread { showConectionDialog() }
                  }
               }
               Log.d("onResponse", "Response came from server")
            } catch (e: IOException) {
               Log.d("onResponse", "There is an error")
               e.printStackTrace()
               checkInternet()
            }
         }

         // Failures where no response arrived retry through the connectivity check.
         override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
            Log.d("onFailure", t.toString())

            checkInternet()
         }

      })
   }

   /**
    * Copies the body in 4096-byte chunks into link.zip under the external files folder and updates
    * the shared progress fields after every chunk, then extracts the archive. Returns true only
    * when the copy and the unzip both finish, and false on any IOException, including the one
    * unzip rethrows.
    */
   fun writeResponseBodyToDisk(body: ResponseBody?, link: String, version: String): Boolean {
      try {
         val zipFile =
            File(getExternalFilesDir(null).toString() + File.separator + link + ".zip")
         Log.e("zipFile", "" + zipFile.path)
         var inputStream: InputStream? = null
         var outputStream: OutputStream? = null



         try {
            val buffer = ByteArray(4096)

            val fileSize = body?.contentLength()
            var fileSizeDownloaded: Long = 0

            inputStream = body?.byteStream()
            outputStream = FileOutputStream(zipFile)

            while (true) {
               val read: Int = inputStream!!.read(buffer)
               if (read == -1) {
                  break
               }
               outputStream.write(buffer, 0, read)
               fileSizeDownloaded += read.toLong()
               Log.d(
                  "writeResponseBodyToDisk","file download: $fileSizeDownloaded of $fileSize"
               )
               // Worked example: 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25.
               val percent = ((fileSizeDownloaded.toInt() * 100f) / fileSize!!.toInt()).toInt()
               progressBar.progress = percent
               Log.e("Download: ", "${percent}%")
               progressInt = percent
               // Both strings are rebuilt every chunk, and the ticker displays them as downloaded
               // / total.
               fileSizeString = ConverterUtils.getSize(fileSize)
               downloadSizeString = ConverterUtils.getSize(fileSizeDownloaded)
            }

            // Extraction runs on the same background thread; the caller deletes the archive
            // afterwards.
            zipFile.unzip()
            outputStream.flush()
            return true
         } catch (e: IOException) {
            return false
         } finally {
            inputStream?.close()
            outputStream?.close()
         }
      } catch (e: IOException) {
         return false
      }
   }

   object ConverterUtils {
      @JvmStatic
      fun main(args: Array<String>) {
         var size: Long = 1234567 // in bytes
         var result = ConverterUtils.getSize(size)
         println(result)
      }

      /**
       * Picks the largest unit the byte count reaches and formats the value to two decimals.
       * Worked example: 1234567 bytes lies between 1 MB and 1 GB, kb is 1205 and mb is 1205 / 1024
       * = 1.1768, so the result is 1.18 MB.
       */
      fun getSize(size: Long): String {
         var kilobyte: Long = 1024
         var megabyte = kilobyte * 1024
         var gigabyte = megabyte * 1024
         var terabyte = gigabyte * 1024
         // whole kilobytes, then scaled down for the larger units
         val kb = (size / kilobyte).toDouble()
         val mb = kb / 1024
         val gb = mb / 1024
         val tb = gb / 1024
         // The branches cover every Long: anything below 1024, negatives included, prints as plain
         // bytes, e.g. 500 Bytes.
         lateinit var size_in:String
         if (size < kilobyte) {
            size_in = "$size Bytes"
         } else if (size >= kilobyte && size < megabyte) {
            size_in = String.format("%.2f", kb) + " KB"
         } else if (size >= megabyte && size < gigabyte) {
            size_in = String.format("%.2f", mb) + " MB"
         } else if (size >= gigabyte && size < terabyte) {
            size_in = String.format("%.2f", gb) + " GB"
         } else if (size >= terabyte) {
            size_in = String.format("%.2f", tb) + " TB"
         }
         return size_in
      }
   }


   /**
    * Pairs an archive entry with the file it extracts to.
    */
   data class ZipIO(val entry: ZipEntry, val output: File)

   /**
    * Extracts into unzipLocationRoot or, by default, a folder beside the archive named after it
    * without its extension, e.g. files/tour1.zip into files/tour1. Directory entries only get
    * their parent folder created and are then skipped, and any error is rethrown as IOException.
    */
   fun File.unzip(unzipLocationRoot: File? = null) {
      try {
         val rootFolder =
            unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
         if (!rootFolder.exists()) {
            rootFolder.mkdirs()
         }
         ZipFile(this).use { zip ->
            zip
               .entries()
               .asSequence()
               .map {
                  ZipIO(it, File(rootFolder.absolutePath + File.separator + it.name))
               }
               // skip entries whose path would end up outside the target folder
               .filter { it.output.canonicalPath.startsWith(rootFolder.canonicalPath + File.separator) }
               .map {
                  // Creates the entry's folder chain before writing, since an archive need not
                  // list a directory before the files inside it.
                  it.output.parentFile?.run {
                     if (!exists()) mkdirs()
                  }
                  it
               }
               .filter { !it.entry.isDirectory }
               .forEach { (entry, output) ->
                  zip.getInputStream(entry).use { input ->
                     output.outputStream().use { output ->
                        input.copyTo(output)
                     }
                  }
               }
         }
      } catch (e: Throwable) {
         // Any extraction failure fails the write, whose caller goes back through the connectivity
         // check, which downloads the archive again.
         throw IOException(e)
      }
   }


   /**
    * Opens MainActivity with no extras and disposes the ticker, so the labels stop updating.
    */
   fun startMainActivity(link: String) {
      val i = Intent(this, MainActivity::class.java)
      startActivity(i)
      disposable.dispose()
   }

   /**
    * Returns true in every branch. On API 23 and above without the write-storage grant it also
    * requests it under Constants.STORAGE_PERMISSIONS_REQUEST, and the download goes ahead without
    * waiting for the answer.
    */
   private fun isStoragePermission(): Boolean {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
         ) {
            return true
         } else {
            ActivityCompat.requestPermissions(
               this,
               arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
               Constants.STORAGE_PERMISSIONS_REQUEST
            )
            return true
         }
      } else {
         return true
      }
   }

   /**
    * Disposing here stops the ticker when the screen is hidden; the download is not cancelled and
    * still opens MainActivity when it completes.
    */
   override fun onStop() {
      super.onStop()
      disposable.dispose()
   }

   override fun onDestroy() {
      disposable.dispose()
      super.onDestroy()
   }

   /**
    * Empty body, so the back button does not leave this screen during the download or while the
    * retry dialog is up.
    */
   override fun onBackPressed() {
   }
}
