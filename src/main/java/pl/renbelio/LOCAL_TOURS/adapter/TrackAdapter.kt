/*
 * Renders a track list whose look follows three flags on each Track. isEnabled and isChosen pick
 * the row background and text colours, and isPlaying picks the number circle and the indicator
 * icon. Taps reach the TrackListener only for enabled rows, and, as in the route list, every
 * position gets its own view type.
 */
package pl.renbelio.LOCAL_TOURS.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.models.Track

class TrackAdapter(trackListener: TrackListener) :RecyclerView.Adapter<TrackAdapter.ViewHolder>(){


    interface TrackListener {
        fun onTrackSelected(position: Int)
    }
    /**
     * Filled by the caller; the click handler reads it at tap time, so it must still match what is
     * shown.
     */
    var items = ArrayList<Track>()
    private var trackListener: TrackListener = trackListener


    override fun getItemCount(): Int {
        return items.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.item_track, parent, false), viewType)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]

        // The number shown is the track's own id, not its row position.
        holder.trackId.text = item.id.toString()
        holder.trackDescription.text = item.name

        // Enabled takes priority over chosen: a track with both flags gets the selected
        // background, and one with neither gets the normal one.
        if (item.isEnabled) {
            holder.container.background = holder.context.resources.getDrawable(R.drawable.tracklist_bg_selected)
        } else if (item.isChosen){
            holder.container.background = holder.context.resources.getDrawable(R.drawable.tracklist_bg_choise)
        } else{
            holder.container.background = holder.context.resources.getDrawable(R.drawable.tracklist_bg_normal)
        }
        // The circle depends only on isPlaying, whatever row background was chosen above.
        if(item.isPlaying){
            holder.trackId.background = holder.context.resources.getDrawable(R.drawable.circle_bg_selected)

        }else{
            holder.trackId.background = holder.context.resources.getDrawable(R.drawable.circle_bg_disabled)

        }
        // White number on playing tracks and on plain (neither chosen nor enabled) ones
        if(item.isPlaying || (!item.isChosen && !item.isEnabled)){
            holder.trackId.setTextColor(Color.WHITE)
        }else{
            holder.trackId.setTextColor(Color.BLACK)
        }
        // Enabled rows get dark grey description text and all others white, so rows that are
        // chosen but not enabled keep white text.
        if (item.isEnabled) {
            holder.trackDescription.setTextColor(Color.parseColor("#FF414141"))
        } else {
            holder.trackDescription.setTextColor(Color.parseColor("#ffffff"))
        }
        // A track that is not playing shows block_icon even when enabled; only a playing track
        // shows the play indicator.
        if (!item.isPlaying) {
            holder.imageView.setImageResource(R.drawable.block_icon)
        } else {
            holder.imageView.setImageResource(R.drawable.mc_play_indicator)
        }
        // Both branches set the same colour, so the divider looks alike in every state.
        if (item.isEnabled) {
            holder.divider.setBackgroundColor(Color.parseColor("#ececec"))
        } else {
            holder.divider.setBackgroundColor(Color.parseColor("#ececec"))
        }
    }


    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView){

        var container: View
        var trackId: TextView
        var trackDescription: TextView
        var imageView: ImageView
        var divider: View


        fun getString(string: Int, vararg args: Any): String {
            return context.getString(string, *args)
        }

        val context: Context
            get() = itemView.context.applicationContext


        init {
            container = itemView.findViewById(R.id.track_container)
            trackId = itemView.findViewById(R.id.track_id)
            trackDescription = itemView.findViewById(R.id.track_description)
            imageView = itemView.findViewById(R.id.imageView)
            divider = itemView.findViewById(R.id.divider)



            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Ignores taps while the holder has no position (RecyclerView.NO_POSITION) and
                    // taps on disabled tracks, so a track that is chosen but not enabled never
                    // reaches onTrackSelected.
                    if(adapterPosition != RecyclerView.NO_POSITION && items[adapterPosition].isEnabled){
                        trackListener.onTrackSelected(adapterPosition)
                    }
                }

            })
        }
    }
}
