/*
 * Feeds a RecyclerView with a mixed list of section headers, cylinder rows and information rows.
 * getItemViewType maps each item class to a layout resource id. onCreateViewHolder then uses that
 * id both to inflate the layout and to choose the holder, and onBindViewHolder casts the holder
 * back by item class. Lists passed to the adapter are diffed by AdapterItemDiffUtil, so only rows
 * that changed are rebound. Tapping a cylinder row logs a behaviour event and opens that
 * cylinder's details screen.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.cylinders.details.CylinderDetailsActivity
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.createPendingUpdateSummary
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

open class CylinderListAdapter : ListAdapter<AdapterItem, ViewHolder>(AdapterItemDiffUtil()) {

    /**
     * Set from the parent on each holder creation; it is lateinit, so reading it before the first
     * onCreateViewHolder throws.
     */
    private lateinit var context: Context

    /**
     * The layout id doubles as the view type, which spares a separate constant table. The three
     * classes here must match those in onCreateViewHolder and onBindViewHolder, and any other
     * AdapterItem subclass throws.
     */
    override fun getItemViewType(position: Int): Int {
        val item: AdapterItem = getItem(position)

        return when (item) {
            is HeaderAdapterItem -> R.layout.listitem_cylinder_header
            is CylinderAdapterItem -> R.layout.listitem_cylinder_item
            is InformationAdapterItem -> R.layout.listitem_information
            else -> throw IllegalArgumentException("Unexpected item: ${item.javaClass.canonicalName}")
        }
    }

    /**
     * The casts are valid only because getItemViewType gave this position the holder type for the
     * same item class. If the two mappings drift apart, binding fails with a ClassCastException.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: AdapterItem = getItem(position)
        when (item) {
            is CylinderAdapterItem -> (holder as CylinderViewHolder).bindCylinder(item)
            is HeaderAdapterItem -> (holder as HeaderViewHolder).bindHeader(item)
            is InformationAdapterItem -> (holder as InformationViewHolder).bindItem(item)
            else -> throw IllegalArgumentException("Unexpected ViewHolder: ${item.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context

        return when (viewType) {
            // Inflating with attachToRoot false uses the parent's layout params while leaving it
            // to RecyclerView to add the view.
            R.layout.listitem_cylinder_header -> HeaderViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            R.layout.listitem_cylinder_item -> CylinderViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            R.layout.listitem_information -> InformationViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    /**
     * A nested class, so it needs no adapter instance. The header text comes from a string
     * resource id carried by the item.
     */
    class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        fun bindHeader(item: HeaderAdapterItem) {
            val titleRes: Int = item.titleId

            itemView.findViewById<AppCompatTextView>(R.id.textView_listItemCylinderHeader).setText(titleRes)
        }
    }

    inner class CylinderViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * The uuid travels as a string-keyed extra, so whatever reads it must use exactly the same
         * key text.
         */
        internal fun startCylinderDetailActivity(rootView: View, cylinder: CylinderDto) {
            val detailsIntent = Intent(rootView.context, CylinderDetailsActivity::class.java).apply {
                putExtra("CylinderDetailsActivity.ARG_CYLINDER_UUID", cylinder.uuid)
            }
            rootView.context.startActivity(detailsIntent)
        }

        private fun updateCylinderIcon(rootView: View, cylinder: CylinderDto) {
            rootView.findViewById<AppCompatImageView>(R.id.imageView_listItemCylinderItem_leftIcon).run {
                setImageResource(R.drawable.ic_cylinder)
                // The drawable is set first and then tinted with the cylinder's icon colour
                // resource.
                AndroidUtil.setDrawableColor(rootView.findViewById(R.id.imageView_listItemCylinderItem_leftIcon), cylinder.getIconColorResId())
            }
        }

        private fun updateMarking(rootView: View, cylinder: CylinderDto) {
            rootView.findViewById<TextView>(R.id.textView_listItemCylinderItem_subtitle).run {
                text = cylinder.marking
                setTextColor(ContextCompat.getColor(rootView.context, cylinder.getMarkingColorResId()))
            }
        }

        private fun updateName(rootView: View, cylinder: CylinderDto) {
            rootView.findViewById<TextView>(R.id.textView_listItemCylinderItem_title).run {
                text = cylinder.getDisplayName()
                setTextColor(ContextCompat.getColor(rootView.context, cylinder.getNameColorResId()))
            }
        }

        /**
         * Both branches matter because rows are recycled. A row that showed a summary for one
         * cylinder must be hidden when rebound to a cylinder with no pending job.
         */
        private fun updatePendingJobs(rootView: View, cylinder: CylinderDto) {
            if (cylinder.hasPendingJob()) {
                rootView.findViewById<TextView>(R.id.textView_listItemCylinderItem_description).run {
                    visible()
                    text = cylinder.createPendingUpdateSummary()
                }
            } else {
                rootView.findViewById<TextView>(R.id.textView_listItemCylinderItem_description).run {
                    invisible()
                }
            }
        }

        /**
         * Every field and the click listener are reset on each bind because holders are reused.
         * The listener captures this call's cylinderDto, so a tap opens the cylinder currently
         * shown, not one bound earlier.
         */
        fun bindCylinder(item: CylinderAdapterItem) {
            val cylinderDto: CylinderDto = item.cylinderDto

            with(itemView) {
                updateCylinderIcon(this, cylinderDto)
                updateName(this, cylinderDto)
                updateMarking(this, cylinderDto)
                updatePendingJobs(this, cylinderDto)

                setOnClickListener {
                    // The action is tracked before the details activity is started.
                    BehaviourTracker.trackAction("Cylinder List :: View cylinder details")
                    startCylinderDetailActivity(this, cylinderDto)
                }
            }
        }
    }
}
