/*
 * Shows a RecyclerView list of header, cylinder and information rows in which at most one cylinder
 * is marked with a radio button. Items reach the adapter through ListAdapter and are diffed by
 * AdapterItemDiffUtil. getItemViewType turns each item class into a layout resource id, and
 * onCreateViewHolder uses that same id both to pick the holder and to inflate it. Selection lives
 * in the adapter rather than in the items: selectedItemUUid holds the chosen cylinder's uuid, and
 * lastItemClickedIndex holds the row last drawn as checked, so a click only has to redraw that one
 * old row.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.createPendingUpdateSummary
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseInvisible
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

class CylinderSingleSelectionListAdapter(private val onItemClickListener: OnItemClickListener) : ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {
    /**
     * Compared with each cylinder's uuid when a row is bound; it can be set from outside to
     * preselect a row, and a click overwrites it.
     */
    var selectedItemUUid: String = ""
    /**
     * Starts as NO_POSITION and is filled either by the first bind of the selected row or by a
     * click; the next click uses it to redraw the previous row.
     */
    private var lastItemClickedIndex: Int = RecyclerView.NO_POSITION

    /**
     * Makes ListAdapter's protected getItem public, so code holding the adapter can read an item
     * by its position.
     */
    public override fun getItem(position: Int): AdapterItem {
        return super.getItem(position)
    }

    /**
     * The layout id also serves as the view type, so onCreateViewHolder can inflate the value it
     * receives directly; an item of any other class throws.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            is HeaderAdapterItem -> R.layout.listitem_single_selection_cylinder_header
            is CylinderAdapterItem -> R.layout.listitem_single_selection_cylinder_item
            is InformationAdapterItem -> R.layout.listitem_information
            else -> throw IllegalArgumentException("Unexpected item: ${item::class.java.canonicalName}")
        }
    }

    /**
     * The cast to a holder class is sound because the view type for this position was derived from
     * the same item class in getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (item) {
            is CylinderAdapterItem -> (holder as CylinderViewHolder).bindCylinder(item)
            is HeaderAdapterItem -> (holder as HeaderViewHolder).bindHeader(item)
            is InformationAdapterItem -> (holder as InformationViewHolder).bindItem(item)
            else -> throw IllegalArgumentException("Unexpected ViewHolder: ${holder::class.java.canonicalName}")
        }
    }

    /**
     * viewType is always one of the layout ids returned by getItemViewType; the view is inflated
     * with attachToRoot false because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        R.layout.listitem_single_selection_cylinder_header -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        R.layout.listitem_single_selection_cylinder_item -> CylinderViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        R.layout.listitem_information -> InformationViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
    }

    /**
     * An inner class, so its bind and click code can read and change the adapter's selection
     * fields and call notifyItemChanged.
     */
    inner class CylinderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private fun updateCylinderIcon(itemView: View, cylinder: CylinderDto) {
            with(itemView.findViewById<AppCompatImageView>(R.id.imageView_listItemSingleSelectionCylinderItem_leftIcon)) {
                setImageResource(R.drawable.ic_cylinder)
                itemView.findViewById<AppCompatImageView>(R.id.imageView_listItemSingleSelectionCylinderItem_leftIcon).setDrawableColor(cylinder.getIconColorResId())
            }
        }

        private fun updateMarking(itemView: View, cylinder: CylinderDto) {
            itemView.findViewById<TextView>(R.id.textView_listItemSingleSelectionCylinderItem_subtitle).also {
                it.text = cylinder.marking
                it.setTextColor(ContextCompat.getColor(itemView.context, cylinder.getMarkingColorResId()))
            }
        }

        private fun updateName(itemView: View, cylinder: CylinderDto) {
            itemView.findViewById<TextView>(R.id.textView_listItemSingleSelectionCylinderItem_title).also {
                it.text = cylinder.getDisplayName()
                it.setTextColor(ContextCompat.getColor(itemView.context, cylinder.getNameColorResId()))
            }
        }

        /**
         * The description takes up space but stays invisible when there is no pending job. Its
         * text is written only when a job exists, so a recycled row may keep old text while it is
         * hidden.
         */
        private fun updatePendingJobs(itemView: View, hardware: CylinderDto) {
            val hasPendingJob = hardware.hasPendingJob()
            itemView.findViewById<TextView>(R.id.textView_listItemSingleSelectionCylinderItem_description).also {
                it.showIfElseInvisible(hasPendingJob)
                if (hasPendingJob) it.text = hardware.createPendingUpdateSummary()
            }
        }

        /**
         * The position is recorded only if none is set yet, so a preselected row found during
         * binding becomes the row that the first click will uncheck.
         */
        private fun updateSelection(itemView: View, cylinder: CylinderDto) {
            val isSelected = selectedItemUUid == cylinder.uuid
            itemView.findViewById<RadioButton>(R.id.radioButton_listItemSingleSelectionCylinderItem_item).also {
                it.isChecked = isSelected
                if (lastItemClickedIndex == RecyclerView.NO_POSITION && isSelected) {
                    lastItemClickedIndex = adapterPosition
                }
            }
        }

        /**
         * The click listener is set again on every bind, so it always captures the cylinder now
         * shown by this recycled view.
         */
        fun bindCylinder(item: CylinderAdapterItem) = item.cylinderDto.let { cylinder ->
            with(itemView) {
                updateCylinderIcon(this, cylinder)
                updateName(this, cylinder)
                updateMarking(this, cylinder)
                updatePendingJobs(this, cylinder)
                updateSelection(this, cylinder)
                setOnClickListener {
                    with(this@CylinderSingleSelectionListAdapter) {
                        // The order matters. Example: row 3 is selected and row 5 is clicked. The
                        // uuid becomes row 5's, its radio is checked directly, and the listener is
                        // told. Row 3 is then redrawn and unchecks itself, because its uuid no
                        // longer matches. Only after that is the index set to 5; overwriting it
                        // earlier would redraw the wrong row.
                        selectedItemUUid = cylinder.uuid
                        itemView.findViewById<RadioButton>(R.id.radioButton_listItemSingleSelectionCylinderItem_item).isChecked = true
                        onItemClickListener.onItemClicked(cylinder)
                        notifyItemChanged(lastItemClickedIndex)
                        lastItemClickedIndex = adapterPosition
                    }
                }
            }
        }
    }

    /**
     * Binds the header title from the string resource id held by the item.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindHeader(item: HeaderAdapterItem) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.textView_listItemSingleSelectionCylinderHeader)
                    .setText(item.titleId)
            }
        }
    }

    /**
     * Receives the cylinder whose row was tapped, after the adapter has already updated its
     * selection.
     */
    interface OnItemClickListener {
        fun onItemClicked(cylinderDto: CylinderDto)
    }
}
