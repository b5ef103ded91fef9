/*
 * Retrofit call that GETs any URL it is given, streaming the response body instead of buffering it
 * whole.
 */
package pl.renbelio.LOCAL_TOURS.utils

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {
    @GET
    @Streaming
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>
}
