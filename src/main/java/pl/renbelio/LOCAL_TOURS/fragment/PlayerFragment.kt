/*
 * Shows a media player screen: a timer ticks every 50 ms on the main thread, reads position and
 * length from mediaService, and copies them into the seek bar, the time labels and the play/pause
 * icon, while click handlers seek, toggle playback or change the viewPager page. The
 * play_pause_toggle tag holds the drawable id now shown, and both the timer and onTrackSelected
 * read or write it. The timer starts in onCreate, before a view exists, and skips ticks until one
 * does. The listeners are attached in onViewCreated. onPageSelected and onTrackSelected restyle
 * the tabs and reset the display when called from outside.
 */
package pl.renbelio.LOCAL_TOURS.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_player.view.*
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.base.BaseFragment
import pl.renbelio.LOCAL_TOURS.models.Track

class PlayerFragment : BaseFragment() {

    override fun getLayout() = R.layout.fragment_player

    /**
     * Formats milliseconds as whole minutes and seconds, e.g. 65000 gives "1:05" and 3900000 "65:00".
     */
    private val timeFormatter = object {
        // Integer division drops partial seconds, so 1999 gives "0:01", and minutes never roll
        // over into hours.
        fun format(millis: Int) = String.format(Locale.getDefault(), "%d:%02d", millis / 60000, millis / 1000 % 60)
    }

    /**
     * The view exists once this runs, so requireView() in each init method succeeds here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // seekbar listener
        initSeekBar()

        // rewind button listener
        initRewindButton()

        // play-pause button listener
        initPlayPauseButton()

        // forward button listener
        initForwardButton()

        // tab buttons listeners
        initTabButtons()
    }

    /**
     * The timer can fire before onViewCreated and after the view is destroyed, so each tick checks
     * the view and mediaService before touching anything.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // :: init seekbar thread
        // update interfejsu co 50ms
        disposable.add((Observable.interval(0, 50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())).subscribe({

            // jesli nie ma interfejsu to nie licz tego
            if (view == null) return@subscribe

            // media service musi byc zainicjowana
            if (mediaService == null) return@subscribe

            // mediaserv poczal
            if (mediaService!!.isPlaying) {

                // zaaktualizuj dlugi tracka
                val seekbar = requireView().seek_bar
                if (seekbar != null) {
                    // Max is set again on each tick while playing, so the bar picks up a length
                    // that is only known once playback runs.
                    seekbar.max = mediaService!!.trackLength
                    seekbar.progress = mediaService!!.position
                }

                // zaaktualizuj czas tracka
                requireView().currentTime.text = timeFormatter.format(mediaService!!.position)
                // The labels change only while playing, so after a pause they keep the last values
                // the timer wrote.
                requireView().endTime.text = timeFormatter.format(mediaService!!.trackLength)

                // zaaktualizuj przycisk na paly
                if (requireView().play_pause_toggle.tag != R.drawable.mc_pause_selector) {
                    // Comparing the tag first means the image is set only when the state changes,
                    // not every 50 ms.
                    requireView().play_pause_toggle.tag = R.drawable.mc_pause_selector
                    requireView().play_pause_toggle.setImageResource(requireView().play_pause_toggle.tag as Int)
                }
            }

            // mediaserv stop
            else {

                // Any state that is not playing, including a paused track, shows the play icon.
                if (requireView().play_pause_toggle.tag != R.drawable.mc_play_selector) {
                    requireView().play_pause_toggle.tag = R.drawable.mc_play_selector
                    requireView().play_pause_toggle.setImageResource(requireView().play_pause_toggle.tag as Int)
                }
            }
        }, { }))
    }

    /**
     * Init seekbar
     */
    private fun initSeekBar() {

        requireView().seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Progress changes and touch start are ignored, so a drag seeks once, on release, and
            // not on every step.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {

                // On release the service jumps to the position under the thumb, in the same
                // milliseconds the timer writes into the bar.
                mediaService?.seekTo(seekBar.progress)
            }
        })
    }

    /**
     * Init rewind button
     */
    private fun initRewindButton() {

        requireView().rewind_button.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                // No service yet, or a negative trackId, makes the button do nothing.
                if ((mediaService?.trackId ?: -1) < 0) return

                // Steps back 5000 ms and clamps at zero: a position of 3200 gives -1800, which
                // becomes 0.
                var pos = (if (mediaService != null) mediaService!!.position else 0) - 5000

                if (pos < 0) pos = 0

                // The label is set here because the timer does not refresh it while playback is
                // paused.
                requireView().currentTime.text = timeFormatter.format(pos)

                startFrom(pos)
            }
        })
    }

    /**
     * Init play / pause button
     */
    private fun initPlayPauseButton() {

        requireView().play_pause_toggle.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                // A null service gives -1 and returns early, so the mediaService!! below is
                // reached only when the service exists.
                if ((mediaService?.trackId ?: -1) < 0) return

                // The icon follows the value playPauseTrack returns: true shows pause, false shows
                // play.
                requireView().play_pause_toggle.setImageResource(if (mediaService!!.playPauseTrack()) R.drawable.mc_pause_selector else R.drawable.mc_play_selector)
            }
        })
    }

    /**
     * Init forward button
     */
    private fun initForwardButton() {

        requireView().forward_button.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                if ((mediaService?.trackId ?: -1) < 0) return

                val dur = if (mediaService != null) mediaService!!.trackLength else 0
                val pos = (if (mediaService != null) mediaService!!.position else 0) + 5000
                // Steps forward 5000 ms and caps at the track length: with a length of 180000 and
                // a position of 178000, 183000 becomes 180000.
                val newpos = if (pos <= dur) pos else dur

                requireView().currentTime.text = timeFormatter.format(newpos)

                startFrom(newpos)
            }
        })
    }

    /**
     * Start playback from...
     */
    private fun startFrom(newposition: Int) {

        mediaService?.seekTo(newposition)
        // The bar is moved at once, so it shows the new spot even while paused, when the timer
        // does not write to it.
        requireView().seek_bar.progress = newposition
    }

    /**
     * Init navigation bar
     */
    private fun initTabButtons() {

        val active = resources.getColor(R.color.navigationTextActive)
        val inactive = resources.getColor(R.color.navigationTextDefault)

        // The page indexes 0, 1 and 2 match the cases handled in onPageSelected.
        requireView().tab_button_list.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                viewPager!!.currentItem = 0
            }
        })

        requireView().tab_button_map.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                viewPager!!.currentItem = 1
            }
        })

        requireView().tab_button_informations.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                viewPager!!.currentItem = 2
            }
        })

        // Only the text colors are set here and they mark the list tab as active, matching page 0.
        // Tab icons change only in onPageSelected.
        requireView().tab_button_list.setTextColor(active)
        requireView().tab_button_map.setTextColor(inactive)
        requireView().tab_button_informations.setTextColor(inactive)
    }

    /**
     * After page selection, adjust buttons color
     * When user slides pageview
     */
    fun onPageSelected(position: Int) {

        val active = resources.getColor(R.color.navigationTextActive)
        val inactive = resources.getColor(R.color.navigationTextDefault)

        // Each case sets the icon and color of all three tabs, so exactly one tab looks active.
        // Positions other than 0 to 2 change nothing.
        when (position) {

            0 -> {

                // switched to LIST
                requireView().tab_button_map.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map), null, null)
                requireView().tab_button_map.setTextColor(inactive)

                requireView().tab_button_list.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list_active), null, null)
                requireView().tab_button_list.setTextColor(active)

                requireView().tab_button_informations.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info), null, null)
                requireView().tab_button_informations.setTextColor(inactive)
            }

            1 -> {

                // switched to MAP
                requireView().tab_button_list.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list), null, null)
                requireView().tab_button_list.setTextColor(inactive)

                requireView().tab_button_map.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map_active), null, null)
                requireView().tab_button_map.setTextColor(active)

                requireView().tab_button_informations.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info), null, null)
                requireView().tab_button_informations.setTextColor(inactive)
            }

            2 -> {

                // switched to INFO
                requireView().tab_button_map.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.map), null, null)
                requireView().tab_button_map.setTextColor(inactive)

                requireView().tab_button_list.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.list), null, null)
                requireView().tab_button_list.setTextColor(inactive)

                requireView().tab_button_informations.setCompoundDrawablesWithIntrinsicBounds(null, resources.getDrawable(R.mipmap.info_active), null, null)
                requireView().tab_button_informations.setTextColor(active)
            }
        }
    }

    /**
     * Nothing is done when this page is shown.
     */
    override fun onShown(position: Int) {}

    /**
     * Triggered by track selection to update track name
     */
    @SuppressLint("SetTextI18n")
    fun onTrackSelected(track: Track) {
        requireView().tv_current_track.text = track.name
        // Max and progress of 0 leave the bar empty until the timer sees the new track playing and
        // fills in its length.
        requireView().seek_bar.max = 0
        requireView().seek_bar.progress = 0
        requireView().currentTime.text = "0:00"
        requireView().endTime.text = "0:00"
        // With the tag back to the play icon, the timer's next check while playing sees a mismatch
        // and swaps in the pause icon.
        requireView().play_pause_toggle.tag = R.drawable.mc_play_selector
        requireView().play_pause_toggle.setImageResource(R.drawable.mc_play_selector)
    }
}
