/*
 * Shows one track picked by position: its name, its description when it has one, and its picture
 * when a matching file exists on disk. After that it asks the main activity to play the track. All
 * of this work happens in onShown, because onViewCreated is empty. onShown reads the view with !!,
 * so it must only run after the fragment's view exists.
 */
package pl.renbelio.LOCAL_TOURS.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseFragment
import pl.renbelio.LOCAL_TOURS.contentFolder

class DetailsFragment : BaseFragment() {

    private val layout = R.layout.fragment_details

    override fun getLayout(): Int {
        return layout
    }

    /**
     * Holds -1 until onShown stores the chosen position.
     */
    private var question = -1
    lateinit var imageDescription: ImageView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    }

    @SuppressLint("SetTextI18n")
    override fun onShown(position: Int) {
        question = position
        // The lookup is redone on every call, so the field always points into the current view.
        imageDescription = view!!.findViewById(R.id.imageDesc)
        // Position indexes tracks directly; the index throws if the list is too short.
        val track = tracks[question]
        requireView().findViewById<TextView>(R.id.nameTitle).text = track.name

        // An empty description hides the title view entirely rather than leaving a blank line.
        if (track.description.isEmpty()) {
            requireView().findViewById<TextView>(R.id.descriptionTitle).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.descriptionTitle).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.descriptionTitle).text =
                track.description
        }
        //// Image ////
        var path: String
        try {
            // For track id 7 the path ends in contentFolder/Content/Pictures/7.jpg under the app's
            // external files directory.
            path = context!!.getExternalFilesDir(null).toString() + File.separator + contentFolder + "/Content/Pictures/" + track.id + ".jpg"
            if (File(path).exists()) {
                imageDescription.visibility = View.VISIBLE
                val drawable = Drawable.createFromPath(path)
                imageDescription.setImageDrawable(drawable)
            } else {
                // A missing picture hides the image view instead of showing the previous track's
                // picture.
                imageDescription.visibility = View.GONE
            }
        } catch (e: Throwable) {
            // Any failure while building the path or loading the image leaves onShown here, so
            // playTrack is skipped for that track.
            return
        }
        mainActivity?.playTrack(track, track.stringWithLeadingZeros)
    }

    fun onHidden() {
    }
}
