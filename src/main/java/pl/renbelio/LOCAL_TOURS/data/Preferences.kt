/*
 * Wraps the default shared preferences in typed getters and setters and keeps lists of tracks and
 * routes as JSON text through Gson. Writes use apply, so they are saved in the background while
 * later reads already see the new value.
 */
package pl.renbelio.LOCAL_TOURS.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pl.renbelio.LOCAL_TOURS.models.Route
import pl.renbelio.LOCAL_TOURS.models.Track

/**
 * The app's stored values; track and route lists are kept as JSON.
 */
class Preferences(context: Context) {
    private val prefs = SharedPreferencesUtil.defaultPrefs(context)
    private val gson = Gson()

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    fun getInt(key: String, default: Int = 0) = prefs.getInt(key, default)
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    /**
     * Returns null when the key is absent, unlike getInt and getBoolean, which fall back to 0 and
     * false.
     */
    fun getString(key: String) = prefs.getString(key, null)
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    fun getBoolean(key: String) = prefs.getBoolean(key, false)
    fun has(key: String) = prefs.contains(key)
    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun putMap(key: String, tracks: List<Track>) = putString(key, gson.toJson(tracks))
    /**
     * A missing key parses "[]" into an empty list rather than null, and the TypeToken keeps the
     * element type so Gson builds Track objects, not maps.
     */
    fun getMap(key: String): ArrayList<Track> =
        gson.fromJson(prefs.getString(key, "[]"), object : TypeToken<ArrayList<Track>>() {}.type)

    fun putRoute(key: String, routes: List<Route>) = putString(key, gson.toJson(routes))
    fun getRoute(key: String): ArrayList<Route> =
        gson.fromJson(prefs.getString(key, "[]"), object : TypeToken<ArrayList<Route>>() {}.type)
}
