/*
 * Shows a key's detail list with three row kinds: section headers, cylinders with their LOAL block
 * status, and plain cylinders. getItemViewType maps each item class to a layout resource id, and
 * that id also serves as the view type. So onCreateViewHolder inflates it directly, and
 * onBindViewHolder casts the holder and the item to match it. ListAdapter diffs each submitted
 * list through AdapterItemDiffUtil. The adapter-wide context is set when a holder is created and
 * is read by the inner holders while binding, so creation must come before binding, as
 * RecyclerView does.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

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

import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationEntry
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid
import com.assaabloy.stg.cliq.go.android.main.adapterItems.CylinderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.getIconColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getMarkingColorResId
import com.assaabloy.stg.cliq.go.android.main.util.getNameColorResId
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.visible

import org.apache.commons.collections4.IterableUtils

class KeyDetailListAdapter : ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil())
{
    /**
     * Nested rather than inner, because it needs only the item view's own resources to set the
     * title string id.
     */
    class HeaderViewHolder(
        itemView: View)
    :
        RecyclerView.ViewHolder(itemView)
    {
        fun bindHeader(headerItem: HeaderAdapterItem)
        {
            val textView: AppCompatTextView = itemView.findViewById(R.id.textView_listItemAccessibleLoalHeader)
            textView.setText(headerItem.titleId)
        }
    }

    /**
     * Inner so its update methods can read the adapter's context for color lookups.
     */
    inner class CylinderViewHolder(
        itemView: View)
    :
        RecyclerView.ViewHolder(itemView)
    {

        /**
         * Sets the subtitle to the cylinder's marking, coloured by the cylinder's marking colour
         * resource.
         */
        private fun updateMarking(cylinder: CylinderDto)
        {
            itemView.findViewById<TextView>(R.id.textView_listItemAccessBlockedKey_subtitle).text = cylinder.marking

            itemView.findViewById<TextView>(R.id.textView_listItemAccessBlockedKey_subtitle)
                .setTextColor(ContextCompat.getColor(context, cylinder.getMarkingColorResId()))
        }

        private fun updateName(cylinder: CylinderDto)
        {
            itemView.findViewById<TextView>(R.id.textView_listItemAccessBlockedKey_title).text = cylinder.getDisplayName()

            itemView.findViewById<TextView>(R.id.textView_listItemAccessBlockedKey_title)
                .setTextColor(ContextCompat.getColor(context, cylinder.getNameColorResId()))
        }

        /**
         * The icon is always ic_cylinder, tinted with the cylinder's icon colour.
         */
        fun bindItem(item: CylinderAdapterItem)
        {
            val cylinder: CylinderDto = item.cylinderDto

            updateName(cylinder)
            updateMarking(cylinder)

            itemView.findViewById<AppCompatImageView>(R.id.imageView_listItemAccessBlockedKey_leftIcon).setImageResource(R.drawable.ic_cylinder)
            AndroidUtil.setDrawableColor(itemView.findViewById(R.id.imageView_listItemAccessBlockedKey_leftIcon), cylinder.getIconColorResId())
        }
    }

    /**
     * Inner for the same reason as CylinderViewHolder. It adds a description line that shows the
     * key's block state in this cylinder.
     */
    inner class CylinderLoalEntryPairViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private fun updateName(cylinder: CylinderDto) {
            itemView.findViewById<TextView>(R.id.textView_listItemAccessibleLoal_title).text = cylinder.getDisplayName()
            itemView.findViewById<TextView>(R.id.textView_listItemAccessibleLoal_title).setTextColor(ContextCompat.getColor(context, cylinder.getNameColorResId()))
        }

        private fun updateMarking(cylinder: CylinderDto) {
            itemView.findViewById<TextView>(R.id.textView_listItemAccessibleLoal_subtitle).text = cylinder.marking
            itemView.findViewById<TextView>(R.id.textView_listItemAccessibleLoal_subtitle).setTextColor(ContextCompat.getColor(context, cylinder.getMarkingColorResId()))
        }

        /**
         * The description is shown only when the pair has a LOAL entry and the cylinder's
         * unauthorizedKeys holds a LOUK entry matching keyUuid. Every other path hides it, so a
         * recycled row never keeps an earlier row's text.
         */
        private fun updateBlock(cylinderLoalEntryPair: CylinderLoalEntryPair, keyUuid: String) {
            val textView_accessibleLoty_block = itemView.findViewById<TextView>(R.id.textView_listItemAccessibleLoal_description)
            if (cylinderLoalEntryPair.hasLoalEntry()) {
                // Find the key's entry among the cylinder's unauthorized keys
                val lock: AuthorizationEntry? = IterableUtils.find(cylinderLoalEntryPair.cylinder.unauthorizedKeys, LoukEntryWithKeyUuid(keyUuid)) as LoukEntryDto?
                if (lock != null) {
                    textView_accessibleLoty_block.visible()
                    // The state flags are checked in a fixed order: added, then removed, then
                    // current. If none is set, the generic unknown string is shown.
                    val id = when {
                        lock.isAddedState -> R.string.key_access_blocked_added
                        lock.isRemovedState -> R.string.key_access_blocked_removed
                        lock.isCurrentState -> R.string.key_access_blocked_current
                        else -> R.string.generic_unknown
                    }
                    textView_accessibleLoty_block.text = textView_accessibleLoty_block.context.getString(id)
                    // Returning here skips the gone() call below, which covers every path where no
                    // block text applies.
                    return
                }
            }
            textView_accessibleLoty_block.gone()
        }

        fun bindItem(item: CylinderEntryPairHolder) {
            val cylinderLoalEntryPair = item.cylinderLoalEntryPair
            val cylinder = cylinderLoalEntryPair.cylinder

            itemView.findViewById<AppCompatImageView>(R.id.imageView_listItemAccessibleLoal_leftIcon).setImageResource(R.drawable.ic_cylinder)
            AndroidUtil.setDrawableColor(itemView.findViewById(R.id.imageView_listItemAccessibleLoal_leftIcon), cylinder.getIconColorResId())

            updateName(cylinder)
            updateMarking(cylinder)
            // item.cylinderUuid is the value updateBlock matches against the unauthorized entries'
            // key uuid.
            updateBlock(cylinderLoalEntryPair, item.cylinderUuid)
        }
    }

    /**
     * The layout id doubles as the view type. A null item fails on the !!, and an item of any
     * other class throws IllegalArgumentException.
     */
    override fun getItemViewType(position: Int): Int = when (val item = getItem(position)!!) {
        is HeaderAdapterItem -> R.layout.listitem_accessible_loal_header
        is CylinderEntryPairHolder -> R.layout.listitem_accessible_loal
        is CylinderAdapterItem -> R.layout.listitem_access_blocked_key
        else -> throw IllegalArgumentException("Unexpected item: ${item.javaClass.canonicalName}")
    }

    /**
     * The view type is derived again from the item, so holder and item casts agree with what
     * onCreateViewHolder built for that type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            R.layout.listitem_accessible_loal_header -> {
                (holder as HeaderViewHolder).bindHeader(getItem(position) as HeaderAdapterItem)
            }
            R.layout.listitem_accessible_loal -> (holder as CylinderLoalEntryPairViewHolder)
                .bindItem(getItem(position) as CylinderEntryPairHolder)
            R.layout.listitem_access_blocked_key -> (holder as CylinderViewHolder)
                .bindItem(getItem(position) as CylinderAdapterItem)
            else -> throw IllegalArgumentException("Unexpected ViewHolder: ${holder.javaClass.canonicalName}")
        }
    }

    /**
     * Reassigned on every holder creation. Reading it before the first onCreateViewHolder throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context

        return when (viewType) {
            // Each branch inflates viewType itself as the layout, attached to parent only for
            // layout parameters.
            R.layout.listitem_accessible_loal_header -> HeaderViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            R.layout.listitem_accessible_loal -> CylinderLoalEntryPairViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            R.layout.listitem_access_blocked_key -> CylinderViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    /**
     * Wraps a pair for the list. isContentTheSame compares only the pair, using data-class
     * equality of cylinder and loalEntry. A change to cylinderUuid alone therefore counts as the
     * same content.
     */
    class CylinderEntryPairHolder(val cylinderLoalEntryPair: CylinderLoalEntryPair, val cylinderUuid: String) : AdapterItem {
        override fun isContentTheSame(item: AdapterItem): Boolean =
                item is CylinderEntryPairHolder && cylinderLoalEntryPair == item.cylinderLoalEntryPair
    }
}
