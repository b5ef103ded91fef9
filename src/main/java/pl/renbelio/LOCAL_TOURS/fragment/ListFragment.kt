/*
 * Lists every track in a RecyclerView. The adapter is built once in onCreate, and its listener
 * opens the details screen and starts playback for the tapped row. onViewCreated attaches the
 * adapter to the list and fills it. onShown refills the adapter from listOfTracks whenever the
 * fragment is shown again.
 */
package pl.renbelio.LOCAL_TOURS.fragment

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.adapter.TrackAdapter
import pl.renbelio.LOCAL_TOURS.base.BaseFragment
import pl.renbelio.LOCAL_TOURS.listOfTracks

class ListFragment : BaseFragment() {
    /**
     * The adapter is built in onCreate rather than with the view, so it outlives view recreation
     * and is simply reattached each time.
     */
    private lateinit var adapter: TrackAdapter

    private val layout = R.layout.fragment_list

    override fun getLayout(): Int {
        return layout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = TrackAdapter(object : TrackAdapter.TrackListener {
            override fun onTrackSelected(position: Int) {
                mainActivity?.onOpenDetails(position)
                // The row position indexes tracks, so the adapter list and the tracks list
                // must share order.
                val track = tracks[position]
                mainActivity?.playTrack(track, track.stringWithLeadingZeros)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fixed size tells RecyclerView that item changes do not alter its own dimensions, which
        // spares a relayout on refresh.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context!!.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The position argument is ignored by onShown; the call only performs the first fill.
        onShown(0)
    }

    override fun onShown(position: Int) {
        // Clearing first means repeated onShown calls replace the rows instead of appending
        // duplicates.
        adapter.items.clear()
        adapter.items.addAll(listOfTracks)
        // A full data-set change redraws every visible row, because no finer-grained change is
        // tracked.
        adapter.notifyDataSetChanged()
    }
}
