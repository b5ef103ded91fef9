/*
 * Groups compile-time constants in one object: remote download locations, the routes JSON path
 * relative to where the archive is unpacked, string keys, and two integer request codes. Being
 * const val, each value is inlined at every place that uses it.
 */
package pl.renbelio.LOCAL_TOURS

object Constants{
    const val BASE_URL = "https://guide-app.example"
    const val ZIP_URL = "https://guide-app.example/App/app_oswiecim_bus/Maps.zip"
    const val ROUTES_FILLE = "Maps/Maps/Routes.json"
    const val ROUTECOUNT = "routeCount"
    const val ROURESLIST = "routesList"
    const val URL = "https://guide-app.example/App/app_oswiecim_bus/"
    const val MAPS_ZIP_FILLE = "Maps.zip"
    const val LOCAL_URI_ONE = "https://www.guide-app.example"
    const val LOCAL_URI_TWO = "http://www.city-walks.example/"
    const val CONTENT_FOLDER = "contentFolder"
    const val PREFERENCE_START_TIME = "startTime"
    const val PREFERENCE_POINTS = "points"
    const val NOTHING = "NOTHING"
    const val IS_ROUTS_FILE = "routs_file_was_downloading"
    const val LOCATION_REQUEST_PERMISSION = 10
    const val STORAGE_PERMISSIONS_REQUEST = 100

    const val USERLANG = "userLang"
    const val USERROUTE = "userRoute"
}
