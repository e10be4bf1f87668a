/*
 * Drives the key-access list for one cylinder: a ListAdapter of header, key and information rows
 * whose view types are their layout ids, diffed with AdapterItemDiffUtil. Key rows show the key's
 * name, marking and icon colours. Each key row also has a checkbox bound to the shared
 * selectedItemsUuid set, and a blocked-state label when the key is among the cylinder's
 * unauthorized keys. Toggling a checkbox edits that set in place and then calls onCheckedChanged,
 * so the owner reads the current selection from the same set it passed in.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.access

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationEntry
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

/**
 * selectedItemsUuid is owned by the caller and changed here; it decides each checkbox's state on
 * every bind, so changes made to it outside the adapter show only after the rows are bound again.
 */
class CylinderEditKeyAccessAdapter(
    val cylinderDto: CylinderDto,
    val selectedItemsUuid: MutableSet<String>, val onCheckedChanged: () -> Unit
) : ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {

    /**
     * Returns the layout resource id itself as the view type, and onCreateViewHolder inflates that
     * id directly; any other item type gets the default type, which reaches the else branch of
     * onCreateViewHolder and throws IllegalArgumentException.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is HeaderAdapterItem -> {
                R.layout.listitem_header
            }
            is KeyAdapterItem -> {
                R.layout.listitem_edit_key_access
            }
            is InformationAdapterItem -> {
                R.layout.listitem_information
            }
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Dispatches on the holder's class, which matches the item at the same position because both
     * come from the type that getItemViewType returned.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is KeyViewHolder) {
            val keyAdapterItem = getItem(holder.adapterPosition) as KeyAdapterItem
            holder.bindKey(keyAdapterItem.key)
        } else if (holder is HeaderViewHolder) {
            val headerAdapterItem = getItem(position) as HeaderAdapterItem
            holder.bindHeader(headerAdapterItem)
        } else if (holder is InformationViewHolder) {
            val informationAdapterItem = getItem(position) as InformationAdapterItem
            holder.bindItem(informationAdapterItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.listitem_edit_key_access -> {
                val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                KeyViewHolder(view)
            }
            R.layout.listitem_header -> {
                val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                HeaderViewHolder(view)
            }
            R.layout.listitem_information -> {
                val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                InformationViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    inner class KeyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every view and listener is set again on each call, since a recycled holder still carries
         * the previous key's text, colours, label visibility and checkbox listener.
         */
        fun bindKey(keyDto: KeyDto) {
            with(itemView) {
                findViewById<TextView>(R.id.textView_listItemEditKeyAccess_firstLine).apply {
                    text = KeyUtil.getDisplayName(keyDto)
                    setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            KeyUtil.getNameColorResId(keyDto)
                        )
                    )
                }

                findViewById<TextView>(R.id.textView_listItemEditKeyAccess_secondLine).apply {
                    text = keyDto.marking
                    setTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            KeyUtil.getMarkingColorResId(keyDto)
                        )
                    )
                }

                findViewById<AppCompatImageView>(R.id.imageView_listItemEditKeyAccess_icon).apply {
                    setDrawableColor(KeyUtil.getIconColorResId(keyDto))
                }

                // Entry of this key among the cylinder's unauthorized keys, if any
                val unauthorizedKeyEntry: AuthorizationEntry? = cylinderDto.unauthorizedKeys.find {
                    it.keyUuid == keyDto.uuid
                }

                // The label shows only for unauthorized keys; its text is filled in further down,
                // after the checkbox is wired.
                findViewById<TextView>(R.id.textView_listItemEditKeyAccess_loalstate).showIfElseGone(
                    unauthorizedKeyEntry != null
                )

                // Tapping anywhere on the row flips the checkbox, which fires the listener set
                // below and so updates the selection the same way a direct tap on the box does.
                findViewById<ConstraintLayout>(R.id.constraintLayout_listItemEditKeyAccess_container)
                    .setOnClickListener {
                        findViewById<CheckBox>(R.id.checkBox_listItemEditKeyAccess_access).isChecked =
                            !findViewById<CheckBox>(
                                R.id.checkBox_listItemEditKeyAccess_access
                            ).isChecked
                    }

                // The old listener is removed before isChecked is restored; otherwise setting the
                // state on a recycled row would fire the previous key's listener, adding or
                // removing that key's UUID and calling onCheckedChanged without any user action.
                findViewById<CheckBox>(R.id.checkBox_listItemEditKeyAccess_access)
                    .setOnCheckedChangeListener(null)

                findViewById<CheckBox>(R.id.checkBox_listItemEditKeyAccess_access).isChecked =
                    selectedItemsUuid.contains(keyDto.uuid)

                // Example: unchecking a row whose key UUID is in the set removes that UUID, and
                // only then is onCheckedChanged called, so the set already holds the change when
                // the owner is notified.
                findViewById<CheckBox>(R.id.checkBox_listItemEditKeyAccess_access).setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        selectedItemsUuid.add(keyDto.uuid)
                    } else {
                        selectedItemsUuid.remove(keyDto.uuid)
                    }

                    onCheckedChanged()
                }

                // The state checks run in the order added, removed, current, so an entry that
                // matches more than one gets the first label; an entry that matches none shows the
                // generic unknown text.
                if (unauthorizedKeyEntry != null) {
                    findViewById<TextView>(R.id.textView_listItemEditKeyAccess_loalstate).text =
                        when {
                            unauthorizedKeyEntry.isAddedState() -> {
                                context.getString(R.string.key_access_blocked_added)
                            }
                            unauthorizedKeyEntry.isRemovedState() -> {
                                context.getString(R.string.key_access_blocked_removed)
                            }
                            unauthorizedKeyEntry.isCurrentState() -> {
                                context.getString(R.string.key_access_blocked_current)
                            }
                            else -> {
                                context.getString(R.string.generic_unknown)
                            }
                        }
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Sets the header text from the item's string resource id.
         */
        fun bindHeader(item: HeaderAdapterItem) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.textView_listItemHeader).setText(item.titleId)
            }
        }
    }

}
