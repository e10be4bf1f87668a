/*
 * A RecyclerView list adapter that shows headers, information rows and keys, and lets the user
 * pick exactly one key with a radio button. The item's class picks a layout resource id, and
 * onCreateViewHolder inflates that same id as its view type. The selection lives in
 * selectedItemUUid, where an empty string means nothing is selected. lastItemClickedIndex caches
 * the adapter position of the checked row so that a click only has to rebind the old row. Clicks
 * update this shared state, report the key to the listener, and flip the radio buttons in place.
 */
package com.assaabloy.stg.cliq.go.android.main.keys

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
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.KeyAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.util.invisible
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

/**
 * Item diffing is delegated to AdapterItemDiffUtil, so submitted lists update row by row instead
 * of rebinding everything.
 */
class KeySingleSelectionListAdapter(private val onItemClickListener: OnItemClickedListener) : ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {

    /**
     * Holds the uuid of the chosen key, and stays empty until a key is clicked or set from
     * outside.
     */
    private var selectedItemUUid = ""
    /**
     * Stores the position of the row whose radio button is checked, or -1 when that position still
     * has to be learned during binding.
     */
    private var lastItemClickedIndex = -1

    interface OnItemClickedListener {
        fun onItemClicked(keyDto: KeyDto)
    }

    /**
     * Overridden only to widen visibility to public, so callers outside the adapter can read items
     * by position.
     */
    public override fun getItem(position: Int): AdapterItem = super.getItem(position)

    override fun getItemViewType(position: Int): Int {
        // Returns a layout id as the view type, so a new item kind needs a matching branch here,
        // in onCreateViewHolder and in onBindViewHolder.
        return when (getItem(position)) {
            is HeaderAdapterItem -> R.layout.listitem_key_single_selection_header
            is KeyAdapterItem -> R.layout.listitem_key_single_selection
            is InformationAdapterItem -> R.layout.listitem_information
            else -> throw IllegalArgumentException("Unexpected item: ${getItem(position)::class.java.canonicalName}")
        }
    }

    fun getSelectedItemUUid() = selectedItemUUid

    fun hasSelectedKey() = selectedItemUUid.isNotEmpty()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bindHeader(getItem(position) as HeaderAdapterItem)
            is KeyViewHolder -> holder.bindKey(getItem(position) as KeyAdapterItem)
            is InformationViewHolder -> holder.bindItem(getItem(position) as InformationAdapterItem)
            else -> throw IllegalArgumentException("Unexpected ViewHolder: ${getItem(position)::class.java.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.listitem_key_single_selection_header -> {
                HeaderViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
            }
            R.layout.listitem_key_single_selection -> {
                KeyViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
            }
            R.layout.listitem_information -> {
                InformationViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
            }
            else -> {
                throw IllegalArgumentException("Unexpected viewType: $viewType")
            }
        }
    }

    /**
     * A null uuid is ignored and keeps the current selection. Otherwise the cached position is
     * cleared and every row is rebound, so updateSelection can find the new checked row again.
     */
    fun setSelectedItemUUid(uuid: String?) {
        if (uuid == null) {
            return
        }
        selectedItemUUid = uuid
        lastItemClickedIndex = -1
        notifyDataSetChanged()
    }

    inner class KeyViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

        fun bindKey(keyItem: KeyAdapterItem) {
            val key = keyItem.key

            itemView.apply {
                // The listener reads key.uuid from the key captured at bind time, which is why it
                // is set again on every bind.
                setOnClickListener {
                    val keyUUid = key.uuid
                    selectedItemUUid = keyUUid
                    onItemClickListener.onItemClicked(key)
                    // Rebinds the previously checked row so that updateSelection unchecks it
                    // against the new uuid. For example, clicking row 4 while row 2 is checked
                    // rebinds row 2, then caches 4.
                    notifyItemChanged(lastItemClickedIndex)
                    lastItemClickedIndex = adapterPosition
                    // Checks this row's radio button directly instead of calling notifyItemChanged
                    // for it.
                    findViewById<RadioButton>(R.id.radioButton_listItemKeySingleSelection).isChecked = true
                }

                updateIcon(this, key)
                updateName(this, key)
                updateMarking(this, key)
                updateInfo(this, key)
                updateSelection(this, key)
            }
        }

        private fun updateIcon(container: View, key: KeyDto) {
            container.apply {
                findViewById<AppCompatImageView>(R.id.imageView_listItemKeySingleSelection_leftIcon).apply {
                    setImageResource(KeyUtil.getIconResId(key))
                }
                findViewById<AppCompatImageView>(R.id.imageView_listItemKeySingleSelection_leftIcon).run {
                    setDrawableColor(this, KeyUtil.getIconColorResId(key))
                }
            }
        }

        private fun updateInfo(container: View, key: KeyDto) {
            if (key.hasPendingJob()) {
                container.findViewById<TextView>(R.id.textView_listItemKeySingleSelection_description).apply {
                    visible()
                }.run {
                    text = KeyUtil.createPendingUpdateSummary(key)
                }
            } else {
                container.findViewById<TextView>(R.id.textView_listItemKeySingleSelection_description).invisible()
            }
        }

        private fun updateMarking(container: View, key: KeyDto) {
            container.findViewById<TextView>(R.id.textView_listItemKeySingleSelection_subtitle).apply {
                text = key.marking
            }.run {
                setTextColor(ContextCompat.getColor(itemView.context, KeyUtil.getMarkingColorResId(key)))
            }
        }

        private fun updateName(container: View, key: KeyDto) {
            container.findViewById<TextView>(R.id.textView_listItemKeySingleSelection_title).apply {
                text = KeyUtil.getDisplayName(key)
            }.run {
                setTextColor(ContextCompat.getColor(itemView.context, KeyUtil.getNameColorResId(key)))
            }
        }

        private fun updateSelection(container: View, key: KeyDto) {
            // A row is checked only when its key uuid equals the stored selection. An empty
            // selection matches no key unless a key's uuid is empty too.
            val isSelected = selectedItemUUid == key.uuid
            container.findViewById<RadioButton>(R.id.radioButton_listItemKeySingleSelection).isChecked = isSelected

            // Fills in the checked row's position only when it is unknown, for example after
            // setSelectedItemUUid or before the first click.
            if (lastItemClickedIndex == -1 && isSelected) {
                lastItemClickedIndex = adapterPosition
            }
        }
    }

    /**
     * Declared without inner because it reads no adapter state and only sets the header title from
     * a string resource.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindHeader(item: HeaderAdapterItem) {
            itemView.apply {
                findViewById<AppCompatTextView>(R.id.textView_listItemKeySingleSelectionHeader).setText(item.titleId)
            }
        }
    }
}
