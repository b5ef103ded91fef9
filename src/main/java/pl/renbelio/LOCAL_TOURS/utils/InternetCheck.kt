/*
 * Checks connectivity on a background thread by opening an HTTPS connection with a ten-second
 * connect timeout, then passes the result to the callback on the main thread: true only for a 200
 * response, and false when an IOException is thrown.
 */
package pl.renbelio.LOCAL_TOURS.utils

import android.os.AsyncTask

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class InternetCheck(private val onInternetChecked: (Boolean) -> Unit) :
    AsyncTask<Void?, Void?, Boolean?>() {

    init {
        // Execution starts inside the constructor, so creating the object is the whole call, and
        // an AsyncTask instance cannot be executed a second time.
        execute()
    }

    override fun doInBackground(vararg voids: Void?): Boolean {
        try {
            val url = URL("https://google.com")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.connect()

            return (connection.responseCode == 200).also { connection.disconnect() }

        } catch (exception: IOException) {
            exception.printStackTrace()
        }
        return false
    }

    override fun onPostExecute(internet: Boolean?) {
        onInternetChecked(internet!!)
    }
}
