/*
 * Holds package-wide mutable state that any caller can read or overwrite. It also adds Preferences
 * extensions that save, read and clear per-position answer state under keys built from a prefix
 * and the position.
 */
package pl.renbelio.LOCAL_TOURS

import pl.renbelio.LOCAL_TOURS.data.Preferences
import pl.renbelio.LOCAL_TOURS.models.Track

var currentLon = 0.0
var currentLat = 0.0
var listOfTracks = mutableListOf<Track>()
var contentFolder = ""

 /**
  * For position 3 the key is correct_3, and the answer keys follow the same prefix_position
  * pattern. Both answer getters return -1 when nothing is stored.
  */
 fun Preferences.setCorrectAnswer(position: Int) = putBoolean("correct_$position", true)
 fun Preferences.isCorrectAnswer(position: Int) = getBoolean("correct_$position")
 fun Preferences.removeCorrectAnswer(position: Int) = remove("correct_$position")
 fun Preferences.setAnswer1(position: Int, answer: Int) = putInt("answer1_$position", answer)
 fun Preferences.getAnswer1(position: Int) = getInt("answer1_$position", -1)
 fun Preferences.removeAnswer1(position: Int) = remove("answer1_$position")

 fun Preferences.setAnswer2(position: Int, answer: Int) = putInt("answer2_$position", answer)
 fun Preferences.getAnswer2(position: Int) = getInt("answer2_$position", -1)
 fun Preferences.removeAnswer2(position: Int) = remove("answer2_$position")
