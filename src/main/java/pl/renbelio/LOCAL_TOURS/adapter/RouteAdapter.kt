/*
 * Shows a list of routes in a RecyclerView. The caller fills items, and each row is bound with the
 * route name, a flag drawable picked by language code and an optional description. A tap reports
 * the row's position to the RouteListener given to the constructor.
 */
package pl.renbelio.LOCAL_TOURS.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pl.renbelio.LOCAL_TOURS.R
import pl.renbelio.LOCAL_TOURS.models.Route

class RouteAdapter(routeListener: RouteListener) : RecyclerView.Adapter<RouteAdapter.ViewHolder>() {

    interface RouteListener {
        fun onRouteSelected(position: Int)
    }

    /**
     * Public and mutable; after replacing or changing it the caller has to notify the adapter,
     * since nothing here does.
     */
    var items = ArrayList<Route>()
    private var routeListener: RouteListener = routeListener

    override fun getItemCount(): Int {
        return items.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context.applicationContext).inflate(R.layout.item_path, parent, false), viewType)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name

        // Unknown codes fall back to logo_path, and sl and si both show the si drawable.
        when (item.language) {
            "ad" -> holder.image.setBackgroundResource(R.drawable.ad)
            "cz" -> holder.image.setBackgroundResource(R.drawable.cz)
            "de" -> holder.image.setBackgroundResource(R.drawable.de)
            "en" -> holder.image.setBackgroundResource(R.drawable.en)
            "fr" -> holder.image.setBackgroundResource(R.drawable.fr)
            "he" -> holder.image.setBackgroundResource(R.drawable.he)
            "hi" -> holder.image.setBackgroundResource(R.drawable.hi)
            "it" -> holder.image.setBackgroundResource(R.drawable.it)
            "pl" -> holder.image.setBackgroundResource(R.drawable.pl)
            "ru" -> holder.image.setBackgroundResource(R.drawable.ru)
            "si" -> holder.image.setBackgroundResource(R.drawable.si)
            "sl" -> holder.image.setBackgroundResource(R.drawable.si)
            "ua" -> holder.image.setBackgroundResource(R.drawable.ua)
            else -> holder.image.setBackgroundResource(R.drawable.logo_path)
        }
        // An empty description sets the view to GONE, so the row shows only the flag and the name.
        if (item.description.isEmpty()) {
            holder.description.visibility = View.GONE
        } else {
            holder.description.text = item.description
        }
    }

    /**
     * Using the position as view type gives every row its own type, so a holder made for position
     * 4 is reused only for position 4.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class ViewHolder(itemView: View, position: Int) : RecyclerView.ViewHolder(itemView){

        var image: Button
        var name: TextView
        var description: TextView

        fun getString(string: Int, vararg args: Any): String {
            return context.getString(string, *args)
        }

        val context: Context
            get() = itemView.context.applicationContext


        init {
            image = itemView.findViewById(R.id.image)
            name = itemView.findViewById(R.id.name)
            description = itemView.findViewById(R.id.description)

            // adapterPosition is read when the tap happens, so the listener gets the row's current
            // position, not the one it had at bind time.
            itemView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(p0: View?) {
                    routeListener.onRouteSelected(adapterPosition)
                }
            })
        }
    }
}
