/*
 * Shows a list mixing header rows, selectable cylinder rows and information rows, and records
 * which cylinders the user ticks. Each item class is mapped to its layout id, which serves as the
 * view type, and onCreateViewHolder inflates that layout and builds the matching holder. Cylinder
 * rows read and write the caller's selectedItemUuids set and call onCheckedChanged after every
 * toggle, so the owner learns the selection through that shared set. relatedKeyUuid decides which
 * blocking notice each cylinder row shows.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.access

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.createPendingUpdateSummary
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

/**
 * selectedItemUuids is owned by the caller and changed in place by row toggles; onCheckedChanged
 * runs after each such change, with the set already updated.
 */
class KeyEditCylinderAccessAdapter(
    var relatedKeyUuid: String,
    val selectedItemUuids: MutableSet<String>,
    val onCheckedChanged: () -> Unit
) :
    ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {
    // ========================= Overridden public methods =================================================

    override fun getItemViewType(position: Int): Int {
        // Layout ids double as view types. An item of any other class falls to the base type,
        // which matches no branch in onCreateViewHolder and so ends in an IllegalArgumentException
        // there.
        return when (getItem(position)) {
            is HeaderAdapterItem -> R.layout.listitem_header
            is CylinderAdapterItem -> R.layout.listitem_selectable_cylinder
            is InformationAdapterItem -> R.layout.listitem_information
            else -> super.getItemViewType(position)
        }
    }

    // ___________________________________________________________________________________________________

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item is fetched by holder.adapterPosition, not by the position argument. Each cast
        // holds because getItemViewType chose the holder type from that same item's class.
        when (holder) {
            is CylinderViewHolder -> {
                val item = getItem(holder.adapterPosition) as CylinderAdapterItem
                holder.bindItem(item)
            }
            is HeaderViewHolder -> {
                val item = getItem(holder.adapterPosition) as HeaderAdapterItem
                holder.bindHeader(item)
            }
            is InformationViewHolder -> {
                val item = getItem(holder.adapterPosition) as InformationAdapterItem
                holder.bindItem(item)
            }
        }
    }

    // ___________________________________________________________________________________________________

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every branch inflates the layout whose id arrived as viewType, so a new view type needs
        // a case both here and in getItemViewType.
        return when (viewType) {
            R.layout.listitem_header -> {
                val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                HeaderViewHolder(itemView)
            }
            R.layout.listitem_selectable_cylinder -> {
                val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                CylinderViewHolder(itemView)
            }
            R.layout.listitem_information -> {
                val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                InformationViewHolder(itemView)
            }
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    // =====================================================================================================
    // _______________________________________ Inner Classes _______________________________________________

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // ========================= Public methods ========================================================

        fun bindHeader(item: HeaderAdapterItem) {
            itemView.findViewById<AppCompatTextView>(R.id.textView_listItemHeader).apply {
                setText(item.titleId)
            }
        }
    }

    // ___________________________________________________________________________________________________

    inner class CylinderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // ========================= Public methods ========================================================

        val itemView: View = itemView

        /**
         * Holders are recycled, so every view and listener is set again on each bind; nothing from
         * a row's earlier cylinder may be left behind.
         */
        fun bindItem(cylinderAdapterItem: CylinderAdapterItem) {
            val cylinderDto = cylinderAdapterItem.cylinderDto

            // Image
            itemView.findViewById<AppCompatImageView>(R.id.imageView_listItemSelectableCylinder_icon).apply {
                this.setImageResource(R.drawable.ic_cylinder)
                setDrawableColor(this, cylinderDto.getIconColorResId())
            }

            // Primary text
            itemView.findViewById<TextView>(R.id.textView_listItemSelectableCylinder_name).apply {
                text = cylinderDto.getDisplayName()

                setTextColor(ContextCompat.getColor(itemView.context, cylinderDto.getNameColorResId()))
            }

            itemView.findViewById<TextView>(R.id.textView_listItemSelectableCylinder_marking).apply {
                text = cylinderDto.marking
                setTextColor(ContextCompat.getColor(itemView.context, cylinderDto.getMarkingColorResId()))
            }

            // Pretend that the CheckBox is a normal Button
            itemView.findViewById<ConstraintLayout>(R.id.constraintLayout_listItemSelectableCylinder_root).apply {
                // A tap anywhere on the row flips the checkbox. The flip goes through the checkbox
                // listener below, so row taps and direct checkbox taps update the selection in the
                // same way.
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        itemView.findViewById<CheckBox>(R.id.checkBox_listItemSelectableCylinder).apply {
                            isChecked = !itemView.findViewById<CheckBox>(R.id.checkBox_listItemSelectableCylinder).isChecked
                        }
                    }
                })
            }

            itemView.findViewById<CheckBox>(R.id.checkBox_listItemSelectableCylinder).apply {
                // The old listener is removed before the checked state is restored. Otherwise, on
                // a recycled holder, setting isChecked would fire the listener of the previous
                // cylinder and add or remove that cylinder's uuid.
                this.setOnCheckedChangeListener(null)
                // The checked state comes only from the shared set, so a ticked cylinder stays
                // ticked after scrolling out and back.
                this.isChecked = selectedItemUuids.contains(cylinderDto.uuid)

                // Adding a uuid that is already present, or removing one that is absent, leaves
                // the set unchanged, so repeated toggles cannot duplicate entries.
                this.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        if (isChecked) {
                            selectedItemUuids.add(cylinderDto.uuid)
                        } else {
                            selectedItemUuids.remove(cylinderDto.uuid)
                        }

                        // The callback runs only after the set is updated, so the owner reads the
                        // new selection.
                        this@KeyEditCylinderAccessAdapter.onCheckedChanged()
                    }
                })
            }

            itemView.findViewById<TextView>(R.id.textView_listItemSelectableCylinder_info).apply {
                val textColorId: Int
                // The checks are ordered by priority: a current block, then a possible block, both
                // shown in red; then hidden when no job is pending; otherwise the pending-update
                // summary in orange. For example, a cylinder that is currently blocked and also
                // has a pending job shows only the blocked text.
                if (KeyUtil.isKeyCurrentlyBlockedInCylinderOnCylinderSide(relatedKeyUuid, cylinderDto)) {
                    visible()
                    setText(R.string.key_access_blocked_current)
                    textColorId = R.color.assa_abloy_red
                } else if (KeyUtil.isKeyPossiblyBlockedInCylinderOnCylinderSide(relatedKeyUuid, cylinderDto)) {
                    visible()
                    setText(R.string.key_access_blocked_maybe)
                    textColorId = R.color.assa_abloy_red
                } else if (!cylinderDto.hasPendingJob()) {
                    invisible()
                    // The return leaves bindItem before textColorId would be read; it is
                    // unassigned on this path, and the text color stays as it was.
                    return
                } else {
                    visible()
                    text = cylinderDto.createPendingUpdateSummary()
                    textColorId = R.color.assa_abloy_orange
                }
                // The color is resolved through the TextView's own context, and only on the three
                // visible paths.
                setTextColor(ContextCompat.getColor(context, textColorId))
            }
        }
    }

}
