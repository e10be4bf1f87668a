/*
 * Shows a RecyclerView list of header, information and cylinder rows, and lets the user tick
 * cylinders into a shared selection. getItemViewType maps each item's class to a layout resource
 * id, onCreateViewHolder inflates that id and builds the matching holder, and onBindViewHolder
 * dispatches on the item class again to fill it. The selection is held as cylinder uuids in
 * selectedItemsUUid, which every cylinder row reads and writes. Clicking a row toggles its uuid,
 * tells the listener and rebinds that row. The context used for the description colours is
 * captured in onCreateViewHolder, so rows must be created before they are bound.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.createPendingUpdateSummary
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

class CylinderMultipleSelectionListAdapter(private val onItemClickListener: OnItemClickListener) :
    ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {

    /**
     * Set from the parent on every onCreateViewHolder call; reading it before any holder has been
     * created throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * The layout id doubles as the view type, so onCreateViewHolder can pass viewType straight to
     * inflate; any other item class throws here.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            is HeaderAdapterItem -> R.layout.listitem_multiple_selection_cylinder_header
            is CylinderAndKeyUuidHolder -> R.layout.listitem_multiple_selection_cylinder
            is InformationAdapterItem -> R.layout.listitem_information
            else ->
                throw IllegalArgumentException("Unexpected item: ${item.javaClass.canonicalName}")
        }
    }

    /**
     * Called with no arguments after each selection toggle, so a listener has to read
     * selectedItemsUUid itself to learn what changed.
     */
    interface OnItemClickListener {
        fun onItemClicked()
    }

    /**
     * Declared inner so it can reach the adapter's selection list, its context and
     * notifyItemChanged.
     */
    inner class CylinderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private fun updateCylinderIcon(root: View, cylinder: CylinderDto) {
            root.findViewById<AppCompatImageView>(R.id.imageView_listItemMultipleSelectionCylinder_leftIcon)
                .setImageResource(R.drawable.ic_cylinder)
            // The view is looked up a second time to tint the icon with the cylinder's icon colour
            // after the image is set.
            root.findViewById<AppCompatImageView>(R.id.imageView_listItemMultipleSelectionCylinder_leftIcon)
                .setDrawableColor(cylinder.getIconColorResId())
        }

        /**
         * Picks one message by priority: a current block beats a possible block, which beats a
         * pending job. For example, a cylinder where the key is currently blocked and a job is
         * pending shows the red blocked text, not the orange summary.
         */
        private fun updateInfo(root: View, cylinder: CylinderDto, relatedKeyUuid: String) {
            root.findViewById<TextView>(R.id.textView_listItemMultipleSelectionCylinder_description)
                .apply {
                    when {
                        KeyUtil.isKeyCurrentlyBlockedInCylinderOnCylinderSide(
                            relatedKeyUuid, cylinder
                        ) -> {
                            visible()
                            setText(R.string.key_access_blocked_current)
                            setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_red))
                        }
                        KeyUtil.isKeyPossiblyBlockedInCylinderOnCylinderSide(
                            relatedKeyUuid, cylinder
                        ) -> {
                            visible()
                            setText(R.string.key_access_blocked_maybe)
                            setTextColor(ContextCompat.getColor(context, R.color.assa_abloy_red))
                        }
                        cylinder.hasPendingJob() -> {
                            visible()
                            text = cylinder.createPendingUpdateSummary()
                            setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.assa_abloy_orange
                                )
                            )
                        }
                        else -> invisible()
                    }
                }
        }

        /**
         * Unlike updateInfo, this resolves its colour through the row's own context rather than
         * the adapter's context field.
         */
        private fun updateMarking(root: View, cylinder: CylinderDto) {
            root.findViewById<TextView>(R.id.textView_listItemMultipleSelectionCylinder_subtitle).apply {
                text = cylinder.marking
            }
            root.findViewById<TextView>(R.id.textView_listItemMultipleSelectionCylinder_subtitle)
                .setTextColor(
                    ContextCompat.getColor(
                        root.context,
                        cylinder.getMarkingColorResId()
                    )
                )
        }

        private fun updateName(root: View, cylinder: CylinderDto) {
            root.findViewById<TextView>(R.id.textView_listItemMultipleSelectionCylinder_title).apply {
                text = cylinder.getDisplayName()
            }
            root.findViewById<TextView>(R.id.textView_listItemMultipleSelectionCylinder_title)
                .setTextColor(
                    ContextCompat.getColor(
                        root.context,
                        cylinder.getNameColorResId()
                    )
                )
        }

        /**
         * Recomputed on every bind from the uuid list, so a recycled row never keeps the check
         * state of the cylinder it showed before.
         */
        private fun updateSelection(root: View, cylinderDto: CylinderDto) {
            root.findViewById<CheckBox>(R.id.checkBox_listItemMultipleSelectionCylinder).apply {
                isChecked = selectedItemsUUid.contains(cylinderDto.uuid)
            }
        }

        /**
         * Every bind replaces the click listener, and the new lambda captures the cylinder of the
         * current item.
         */
        fun bindCylinder(item: CylinderAndKeyUuidHolder) {
            val cylinder = item.cylinderDto

            updateCylinderIcon(itemView, cylinder)
            updateName(itemView, cylinder)
            updateMarking(itemView, cylinder)
            updateInfo(itemView, cylinder, item.keyToHandoutUuid)
            updateSelection(itemView, cylinder)
            itemView.setOnClickListener {
                // Toggles membership: if uuid A is already listed, a click removes it, and the
                // next click adds it back. A uuid is only added when it is absent, so clicks alone
                // never create duplicates.
                if (selectedItemsUUid.contains(cylinder.uuid)) {
                    selectedItemsUUid.remove(cylinder.uuid)
                } else {
                    selectedItemsUUid.add(cylinder.uuid)
                }
                // The listener runs before the row is refreshed, when the selection list already
                // holds the new state.
                onItemClickListener.onItemClicked()
                // Re-runs onBindViewHolder for this row, so updateSelection redraws the checkbox
                // from the updated list.
                notifyItemChanged(adapterPosition)
            }
        }
    }

    /**
     * Nested rather than inner, because it needs no adapter state, only the title resource held in
     * the item.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindHeader(item: HeaderAdapterItem) {
            itemView.findViewById<AppCompatTextView>(R.id.textView_listrow_cylinder_multiple_selection_item_row_header_label)
                .apply {
                    setText(item.titleId)
                }
        }
    }

    /**
     * Pairs a cylinder with the uuid of the key whose block status is checked for it. As a data
     * class, its equality compares both fields.
     */
    data class CylinderAndKeyUuidHolder(
        val cylinderDto: CylinderDto,
        val keyToHandoutUuid: String
    ) : AdapterItem

    /**
     * Public and mutable, so callers can read or replace the selection; uuids stay in the order
     * they were clicked.
     */
    var selectedItemsUUid = mutableListOf<String>()

    /**
     * The cast relies on the holder having been built for the same view type that getItemViewType
     * returned for this item's class. An unknown item reports the holder's class in the exception.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is CylinderAndKeyUuidHolder -> (holder as CylinderViewHolder).bindCylinder(item)
            is HeaderAdapterItem -> (holder as HeaderViewHolder).bindHeader(item)
            is InformationAdapterItem -> (holder as InformationViewHolder).bindItem(item)
            else ->
                throw IllegalArgumentException("Unexpected ViewHolder: ${holder.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // Refreshed from the parent on each call, so the field holds the context of the most
        // recent parent.
        context = parent.context
        return when (viewType) {
            R.layout.listitem_information -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(viewType, parent, false)
                InformationViewHolder(
                    itemView
                )
            }
            R.layout.listitem_multiple_selection_cylinder -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(viewType, parent, false)
                CylinderViewHolder(itemView)
            }
            R.layout.listitem_multiple_selection_cylinder_header -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(viewType, parent, false)
                HeaderViewHolder(itemView)
            }
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }
}
