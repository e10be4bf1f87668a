/*
 * A RecyclerView list adapter that shows header rows and key rows, where each key row is drawn
 * against one cylinder and may say that the key is blocked there. getItemViewType maps each item's
 * class to a layout resource id. That same id is the view type that onCreateViewHolder inflates
 * and that onBindViewHolder uses to pick which holder to cast to. List changes are diffed through
 * AdapterItemDiffUtil, and KeyAndCylinderHolder supplies the content comparison for key rows.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.platform.AppContext
import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoalEntryWithCylinderUuid
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.assaabloy.stg.cliq.go.android.main.util.visible
import org.apache.commons.collections4.CollectionUtils

class AccessibleLoalEntryRowListAdapterTest :
    ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {

    /**
     * Reassigned from the parent on every onCreateViewHolder call; being lateinit, reading it
     * before the first holder is created throws.
     */
    private lateinit var context: Context

    override fun getItemViewType(position: Int): Int {
        // Using layout ids as view types lets onCreateViewHolder inflate viewType directly; any
        // other AdapterItem subtype throws.
        return when (val item = getItem(position)) {
            is HeaderAdapterItem -> R.layout.listitem_access_loal_header
            is KeyAndCylinderHolder -> R.layout.listitem_access_loal_entry
            else -> throw IllegalArgumentException("Unexpected item: ${item::class.java.canonicalName}")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type is derived again from the position, so the casts below hold only if
        // onCreateViewHolder made the matching holder for that same type.
        when (getItemViewType(position)) {
            R.layout.listitem_access_loal_header -> {
                val typedHolder = holder as HeaderViewHolder
                typedHolder.bindHeader(getItem(position) as HeaderAdapterItem)
            }
            R.layout.listitem_access_loal_entry -> {
                val typedHolder = holder as EntryViewHolder
                typedHolder.bindItem(getItem(position) as KeyAndCylinderHolder)
            }
            else -> throw IllegalArgumentException("Unexpected ViewHolder: ${holder.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return when (viewType) {
            R.layout.listitem_access_loal_header -> {
                val inflater = LayoutInflater.from(context)
                // attachToRoot is false because RecyclerView attaches the row itself; parent is
                // still passed so the layout's params are resolved against it.
                val view = inflater.inflate(viewType, parent, false)
                HeaderViewHolder(view)
            }
            R.layout.listitem_access_loal_entry -> {
                val inflater = LayoutInflater.from(context)
                val view = inflater.inflate(viewType, parent, false)
                EntryViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    // Type specific view holders

    inner class EntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(item: KeyAndCylinderHolder) {
            with(itemView) {
                // Unpacks the holder item so the private overload works on the key and cylinder
                // directly.
                bindItem(this, item.key, item.cylinder)
            }
        }

        /**
         * Title, subtitle and icon all take their text, drawable and colour from KeyUtil for the
         * key alone; only the description below depends on the cylinder.
         */
        private fun bindItem(root: View, key: KeyDto, cylinder: CylinderDto) {
            root.findViewById<AppCompatImageView>(R.id.imageView_listItemAccessLoalEntry_leftIcon).apply {
                setImageResource(KeyUtil.getIconResId(key))
                AndroidUtil.setDrawableColor(this, KeyUtil.getIconColorResId(key))
            }
            root.findViewById<TextView>(R.id.textView_listItemAccessLoalEntry_title).apply {
                text = KeyUtil.getDisplayName(key)
                setTextColor(ContextCompat.getColor(root.context, KeyUtil.getNameColorResId(key)))
            }
            root.findViewById<TextView>(R.id.textView_listItemAccessLoalEntry_subtitle).apply {
                text = key.marking
                setTextColor(ContextCompat.getColor(this.context, KeyUtil.getMarkingColorResId(key)))
            }

            updateBlock(root, key, cylinder)

            // The divider is shown on every row except the last: with itemCount 5, the row at
            // position 4 gives 5 < 5, which is false, so its divider is gone. Reading itemCount is
            // why this holder is an inner class.
            root.findViewById<View>(R.id.view_listItemAccessLoalEntry_divider)
                .showIfElseGone(adapterPosition + 1 < itemCount)
        }

        /**
         * The description is shown only when both checks pass: the key has a LOAL authorization
         * for this cylinder's uuid, and the cylinder lists a LOUK entry for the key's uuid. Each
         * branch sets the visibility explicitly because recycled rows keep the state of the
         * previous binding.
         */
        private fun updateBlock(root: View, key: KeyDto, cylinder: CylinderDto) {
            // If no LOAL entry exists: Hide
            if (!CollectionUtils.exists(key.authorizations, LoalEntryWithCylinderUuid(cylinder.uuid))) {
                root.findViewById<TextView>(R.id.textView_listItemAccessLoalEntry_description).gone()
                return
            }

            // If key not present in Loukentries: Hide
            val loukEntryDto = CollectionUtils.find(cylinder.unauthorizedKeys, LoukEntryWithKeyUuid(key.uuid))
            // CollectionUtils.find returns null when no entry matches, which is the "not present"
            // case.
            if (loukEntryDto == null) {
                root.findViewById<TextView>(R.id.textView_listItemAccessLoalEntry_description).gone()

            } else {
                // If key present in Loukentries: Show "Blocked" along with its state
                root.findViewById<TextView>(R.id.textView_listItemAccessLoalEntry_description).apply {
                    visible()
                    text = getDescription(loukEntryDto)
                }
            }
        }

        private fun getDescription(loukEntryDto: LoukEntryDto): String {
            // The flags are checked in order (added, then removed, then current), so if more than
            // one is true the first one wins; if none is set, the generic unknown text is used.
            return when {
                loukEntryDto.isAddedState -> AppContext.getString(R.string.key_access_blocked_added)
                loukEntryDto.isRemovedState -> AppContext.getString(R.string.key_access_blocked_removed)
                loukEntryDto.isCurrentState -> AppContext.getString(R.string.key_access_blocked_current)
                else -> AppContext.getString(R.string.generic_unknown)
            }
        }
    }

    /**
     * Nested rather than inner, since binding a header needs no adapter state; the header text
     * comes from a string resource id.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindHeader(headerItem: HeaderAdapterItem) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.textView_listItemAccessLoalEntryHeader).apply {
                    this.setText(headerItem.titleId)
                }
            }
        }
    }

    // AdapterItems

    class KeyAndCylinderHolder(val key: KeyDto, val cylinder: CylinderDto) : AdapterItem {
        /**
         * Rows compare equal only when the other item is also a KeyAndCylinderHolder and both DTOs
         * are equal by equals; if either one differs, the row is rebound.
         */
        override fun isContentTheSame(item: AdapterItem): Boolean {
            return item is KeyAndCylinderHolder &&
                    key == item.key &&
                    cylinder == item.cylinder
        }
    }
}
