/*
 * Renders the dashboard's AdapterItem list as grid tiles and opens each tile's activity on tap.
 * Each bind dispatches on the item's type to one of two holder binders. Both fill the same
 * layout's title, description and icon, and attach a click listener that records the analytics
 * name and then starts the activity. Plural text is resolved through a context captured in
 * onCreateViewHolder, so binding relies on a holder having been created first.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

class HomeNavigationAdapter : RecyclerView.Adapter<HomeNavigationAdapter.HomeNavigationViewHolder>() {

    private lateinit var context: Context

    /**
     * The setter calls notifyDataSetChanged, so assigning a new list redraws every tile even if
     * only one count changed.
     */
    var items: List<AdapterItem> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: HomeNavigationViewHolder, position: Int) {
        val item = items[position]
        // Only the two navigation item types are supported; any other AdapterItem throws when its
        // position is bound.
        when (item) {
            is HomeNavigationItem -> holder.bindHomeNavigationItem(item)
            is HomeNavigationItemWithQuantityString -> holder.bindHomeNavigationItemWithQuantityString(item)
            else -> throw IllegalArgumentException("Unexpected item: ${item.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeNavigationAdapter.HomeNavigationViewHolder {
        context = parent.context
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.listitem_home_grid, parent, false)
        return HomeNavigationViewHolder(view)
    }

    inner class HomeNavigationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindHomeNavigationItem(item: HomeNavigationItem) {
            itemView.findViewById<TextView>(R.id.textView_listItemHomeGrid_title).setText(item.title)
            // Hiding the description here matters because holders are reused: a holder that last
            // showed a key count would otherwise keep its subtitle.
            itemView.findViewById<TextView>(R.id.textView_listItemHomeGrid_description).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.imageView_listItemHomeGrid_icon).setImageResource(item.iconId)

            itemView.setOnClickListener {
                BehaviourTracker.trackAction(item.analyticsName)
                itemView.context.startActivity(
                    Intent(itemView.context, item.activityClass)
                )
            }
        }

        fun bindHomeNavigationItemWithQuantityString(item: HomeNavigationItemWithQuantityString) {
            val stringSubtitle = item.quantityStringSubtitle
            itemView.findViewById<TextView>(R.id.textView_listItemHomeGrid_title).setText(
                getQuantityString(item.quantityStringTitle)
            )
            itemView.findViewById<TextView>(R.id.textView_listItemHomeGrid_description).setText(
                getQuantityString(stringSubtitle)
            )
            // A subtitle quantity of 0 hides the description, so a tile with no pending keys shows
            // just its title.
            itemView.findViewById<TextView>(R.id.textView_listItemHomeGrid_description).visibility = run {
                if (stringSubtitle.quantity == 0) View.GONE else View.VISIBLE
            }
            itemView.findViewById<ImageView>(R.id.imageView_listItemHomeGrid_icon).setImageResource(item.iconId)

            itemView.setOnClickListener {
                BehaviourTracker.trackAction(item.analyticsName)
                itemView.context.startActivity(
                    Intent(itemView.context, item.activityClass)
                )
            }
        }

        /**
         * The quantity both picks the plural form and fills the format argument as text: quantity
         * 3 gives the locale's plural form for 3 with "3" substituted.
         */
        fun getQuantityString(quantityString: QuantityString): String {
            return context.resources.getQuantityString(
                quantityString.stringRes,
                quantityString.quantity,
                quantityString.quantity.toString()
            )
        }
    }
}
