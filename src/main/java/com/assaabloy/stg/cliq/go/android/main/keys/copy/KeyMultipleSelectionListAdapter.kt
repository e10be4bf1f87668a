/*
 * Shows a RecyclerView list of header rows and checkable key rows, and keeps the set of checked
 * keys as a list of key uuids. getItemViewType returns the layout id for each item's class, and
 * onCreateViewHolder inflates that id and picks the matching holder, so the two `when` blocks must
 * list the same layouts. Every KeyViewHolder reads and changes the one shared uuid list. A tap
 * toggles the key's uuid, tells the listener, then rebinds that row so its checkbox shows the new
 * state. setSelectedItemsUUid replaces the selection without notifying, so it should run before
 * rows are bound.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.copy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil

class KeyMultipleSelectionListAdapter(
    private val clickListener: OnItemClicked
) : ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {

    /**
     * Uuids of checked keys, in the order they were picked; a tap checks `contains` before adding,
     * so taps never add duplicates.
     */
    private val selectedItemsUUid: MutableList<String> = ArrayList()

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can pass viewType
     * straight to inflate.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)!!) {
            is HeaderAdapterItem -> R.layout.listitem_key_multiple_selection_header
            is KeyAdapterItem -> R.layout.listitem_key_multiple_selection
            else -> throw IllegalArgumentException("Unexpected item: ${item.javaClass.canonicalName}")
        }
    }

    /**
     * Returns a copy, so callers cannot change the selection through it, and later taps do not
     * alter a list already handed out.
     */
    fun getSelectedItemsUUid(): List<String> {
        return ArrayList(selectedItemsUUid)
    }

    fun hasSelectedKeys(): Boolean {
        return selectedItemsUUid.isNotEmpty()
    }

    /**
     * The casts hold because each holder type came from the view type that getItemViewType derived
     * from this item's class.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)!!
        when (holder) {
            is HeaderViewHolder -> holder.bindHeader(item as HeaderAdapterItem)
            is KeyViewHolder -> holder.bindKey(item as KeyAdapterItem)
            else -> throw IllegalArgumentException("Unexpected ViewHolder: ${item.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.listitem_key_multiple_selection -> KeyViewHolder(
                LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            )
            R.layout.listitem_key_multiple_selection_header -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            )
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    /**
     * Replaces the whole selection but calls no notify method, so only rows bound afterwards show
     * the new checks.
     */
    fun setSelectedItemsUUid(selectedItemsUUid: List<String>) {
        this.selectedItemsUUid.clear()
        this.selectedItemsUUid.addAll(selectedItemsUUid)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.textView_listItemKeyMultipleSelectionHeader)

        fun bindHeader(item: HeaderAdapterItem) {
            title.setText(item.titleId)
        }
    }

    /**
     * Inner class, so it can read and change the adapter's uuid list and call notifyItemChanged.
     */
    inner class KeyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val leftIcon: ImageView = itemView.findViewById(R.id.imageView_listItemKeyMultipleSelection_leftIcon)
        private val title: TextView = itemView.findViewById(R.id.textView_listItemKeyMultipleSelection_title)
        private val subtitle: TextView = itemView.findViewById(R.id.textView_listItemKeyMultipleSelection_subtitle)
        private val description: TextView = itemView.findViewById(R.id.textView_listItemKeyMultipleSelection_description)
        private val button: CheckBox = itemView.findViewById(R.id.checkBox_listItemKeyMultipleSelection)
        private val divider: View = itemView.findViewById(R.id.view_listItemKeyMultipleSelection_divider)

        private fun updateIcon(key: KeyDto) {
            leftIcon.setImageResource(KeyUtil.getIconResId(key))
            AndroidUtil.setDrawableColor(leftIcon, KeyUtil.getIconColorResId(key))
        }

        private fun updateInfo(key: KeyDto) {
            // INVISIBLE rather than GONE keeps the description's space in the layout, so rows take
            // the same room with or without a pending job.
            if (key.hasPendingJob()) {
                description.visibility = View.VISIBLE
                description.text = KeyUtil.createPendingUpdateSummary(key)
            } else {
                description.visibility = View.INVISIBLE
            }
        }

        private fun updateMarking(key: KeyDto) {
            subtitle.text = key.marking
            subtitle.setTextColor(ContextCompat.getColor(itemView.context, KeyUtil.getMarkingColorResId(key)))
        }

        private fun updateName(key: KeyDto) {
            title.text = KeyUtil.getDisplayName(key)
            title.setTextColor(ContextCompat.getColor(itemView.context, KeyUtil.getNameColorResId(key)))
        }

        private fun updateSelection(key: KeyDto) {
            // The checkbox state is read from the shared uuid list on each bind, never kept in the
            // view, so a recycled holder shows the right state.
            button.isChecked = selectedItemsUUid.contains(key.uuid)
        }

        fun bindKey(keyItem: KeyAdapterItem) {
            val key = keyItem.key

            // The listener is set again on every bind and captures this key, so a recycled holder
            // toggles the key it now shows. Example: tapping unchecked key A adds A's uuid, the
            // listener sees hasSelectedKeys() true, and the rebind checks the box.
            itemView.setOnClickListener {
                if (selectedItemsUUid.contains(key.uuid)) {
                    selectedItemsUUid.remove(key.uuid)
                } else {
                    selectedItemsUUid.add(key.uuid)
                }
                clickListener.onItemClicked()
                // The rebind runs updateSelection, which brings the checkbox in line with the list
                // just changed.
                notifyItemChanged(adapterPosition)
            }

            updateIcon(key)
            updateName(key)
            updateMarking(key)
            updateInfo(key)
            updateSelection(key)
        }

    }

    /**
     * Called after each toggle, once the uuid list has already been updated.
     */
    interface OnItemClicked {
        fun onItemClicked()
    }

}
