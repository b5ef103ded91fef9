package pl.renbelio.LOCAL_TOURS.data

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.joda.time.DateTime

/**
 * The time the tour was unlocked; nothing saved reads as the epoch, so the tour is locked.
 */
object SharedPreferencesUtil {
    private const val TOUR_TIME = "tourTime"

    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun readTourTime(prefs: SharedPreferences) = DateTime(prefs.getLong(TOUR_TIME, 0))

    fun writeTourTime(prefs: SharedPreferences, millis: Long) = prefs.edit().putLong(TOUR_TIME, millis).apply()
}
