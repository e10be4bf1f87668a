/*
 * Shows discovered BLE peripherals as a single-choice list and reports the user's pick. The
 * ListAdapter receives the full item list, diffed by AdapterItemDiffUtil, and creates one kind of
 * row. Each row's view holder reads the shared checkedPosition to draw its radio button and writes
 * it back on click. The selection repository is only read, to refuse binding a peripheral whose
 * MAC address is already selected. Clicking a different row re-binds the previously checked row
 * and passes the new peripheral to the SelectionListener given to the constructor.
 */
package com.assaabloy.stg.cliq.go.android.main.discovery

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ble.cliq.pairing.BlePeripheral
import app.cache.notify.MacAddress
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil

/**
 * Handles the display of the list of Cliq PDs that we can connect to.
 * Also notifies the [SelectionListener] when a PD from the list is selected.
 *
 * Uses [AdapterItemDiffUtil] to check if/what value in the [RecyclerView] list has changed,
 * so that only the updated items will be re-drawn.
 *
 * If an item is selected from the list, the [checkedPosition] variable is updated, and the selection is passed on
 * to the [SelectionListener].
 *
 * @see androidx.recyclerview.widget.RecyclerView
 * @see androidx.recyclerview.widget.RecyclerView.Adapter
 * @see AdapterItemDiffUtil
 * @see BleCliqPdConnectionAdapterItem
 */
class BleCliqPdConnectionSelectionListAdapter(private val selectionListener: SelectionListener) :
    ListAdapter<BleCliqPdConnectionAdapterItem, RecyclerView.ViewHolder>(
        AdapterItemDiffUtil()
    ) {
    /**
     * Read-only view of the current selections; bindItem consults it for every row it draws.
     */
    private val blePdSelectionRepository: UnmodifiableSelectionRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getSelectionRepository()
    // keeps track of which item in the list that is currently checked.
    private var checkedPosition = 0
    /**
     * Used only by onClick for debug output.
     */
    private val logger = Logger(this, TAG)
    /**
     * Set from the parent in onCreateViewHolder, so it stays uninitialised until the first row is
     * created.
     */
    private lateinit var context: Context

    /**
     * Uses the value of the peripheral's MAC address as the row id. A position at or beyond
     * itemCount yields NO_ID instead of an index error from getItem.
     */
    override fun getItemId(position: Int): Long {
        return if (position >= itemCount) {
            RecyclerView.NO_ID
        } else getItem(position).pdConnection.macAddress.value
    }

    /**
     * Every position has the same type. The value is the layout resource itself, so
     * onCreateViewHolder can inflate viewType directly.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.listitem_ble_pd_single_selection_add
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Only the row whose position equals checkedPosition is bound with its radio button
        // checked.
        if (getItemViewType(position) == R.layout.listitem_ble_pd_single_selection_add) {
            val viewHolder = holder as BleCliqPdConnectionAdapterItemViewHolder
            val item = getItem(position)
            viewHolder.bindItem(
                item,
                position == checkedPosition
            )
        } else {
            throw IllegalArgumentException("Unexpected ViewHolder: " + holder.javaClass.canonicalName)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Each new holder receives the parent's context, which also overwrites the adapter's
        // context field.
        context = parent.context
        return if (viewType == R.layout.listitem_ble_pd_single_selection_add) {
            val layoutInflater = LayoutInflater.from(context)
            val itemView = layoutInflater.inflate(viewType, parent, false)
            BleCliqPdConnectionAdapterItemViewHolder(itemView, context, selectionListener)
        } else {
            throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    /**
     * Binds a single PD entry of the list.
     * When clicked, saves the current selection and passes it on to the [SelectionListener].
     *
     * @see RecyclerView.ViewHolder
     */
    inner class BleCliqPdConnectionAdapterItemViewHolder(itemView: View, val context: Context, val listener: SelectionListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private fun getColor(@ColorRes colorResId: Int): Int {
            return context.getColor(colorResId)
        }

        private fun getDrawable(@DrawableRes drawableResId: Int): Drawable? {
            return ContextCompat.getDrawable(context, drawableResId)
        }

        /**
         * True when the predicate rejects the peripheral; such rows are drawn greyed out and
         * marked as out of range.
         */
        private fun isTimedOutOrOutOfRange(blePd: BlePeripheral): Boolean {
            return !IsBlePdConnectionSelectableAndNotSelectedPredicate().test(blePd)
        }

        fun bindItem(
            item: BleCliqPdConnectionAdapterItem,
            isSelected: Boolean
        ) {
            // The click listener is set again on every bind, and it is always this holder.
            itemView.setOnClickListener(this)
            val mac = item.pdConnection.macAddress
            // A peripheral already in the selection repository must not be offered again, so
            // callers have to filter selected PDs out of the list before submitting it; binding
            // one throws.
            val alreadySelected: Boolean = blePdSelectionRepository.containsSelected(mac)
            if (alreadySelected) {
                throw IllegalStateException(String.format("BLE PD [%s] has already been selected!", mac))
            }
            itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_name).setText(R.string.generic_mpd_short)
            itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_marking).setText(mac.toString())
            itemView.findViewById<ImageView>(R.id.imageView_listitemBlePdSingleSelectionAdd_signalStrength).setImageDrawable(getDrawable(SignalStrengthUtil.getSignalStrengthResId(item.pdConnection)))
            (itemView.findViewById<View>(R.id.radioButton_listitemBlePdSingleSelectionAdd) as RadioButton).isChecked = isSelected
            // Both branches reset the icon, the text colours and the status text, because a
            // recycled view still carries the previous row's styling.
            if (isTimedOutOrOutOfRange(item.pdConnection)) {
                itemView.findViewById<AppCompatImageButton>(R.id.imageView_listitemBlePdSingleSelectionAdd_icon).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_pd_empty))
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_name).setTextColor(getColor(R.color.assa_abloy_disabled))
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_marking).setTextColor(getColor(R.color.assa_abloy_disabled))
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_status).setTextColor(getColor(R.color.assa_abloy_disabled))
                // The %n puts the out-of-range notice and the insert-key hint on separate lines.
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_status).text =
                    String.format("%s%n%s", itemView.context.getString(R.string.add_device_out_of_range), itemView.context.getString(R.string.add_device_programming_device_should_insert_key))
                itemView.findViewById<AppCompatImageButton>(R.id.imageView_listitemBlePdSingleSelectionAdd_icon).setColorFilter(getColor(R.color.assa_abloy_disabled))
            } else {
                itemView.findViewById<AppCompatImageButton>(R.id.imageView_listitemBlePdSingleSelectionAdd_icon).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_pd))
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_name).setTextColor(getColor(R.color.assa_abloy_black_90))
                itemView.findViewById<AppCompatImageButton>(R.id.imageView_listitemBlePdSingleSelectionAdd_icon).setColorFilter(getColor(R.color.assa_abloy_black_90))
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_marking).setTextColor(getColor(R.color.text_secondary))
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_status).setTextColor(getColor(R.color.assa_abloy_black_90))
                itemView.findViewById<TextView>(R.id.textView_listitemBlePdSingleSelectionAdd_status).text = ""
                itemView.findViewById<CardView>(R.id.cardView_listitemBlePdSingleSelectionAdd).setBackgroundColor(getColor(R.color.assa_abloy_contrast_05))
            }
        }

        override fun onClick(view: View) {
            logger.debug(String.format("onClick(v=[%s])", view))
            // adapterPosition is the holder's current position in the adapter, which can differ
            // from the position it was bound with after the list changes.
            val index = adapterPosition
            // Clicking the row that is already checked does nothing. Because checkedPosition
            // starts at 0, a click on the first row before any other click never reaches the
            // listener.
            if (checkedPosition != index) {
                // The previously checked row is re-bound so that its radio button is redrawn
                // unchecked.
                notifyItemChanged(checkedPosition)
                checkedPosition = index
                val currentPd = getItem(index).pdConnection
                listener.onPdSelected(currentPd)
            }
        }
    }

    /**
     * Implemented by the owner of the adapter and passed to its constructor; called once for each
     * change of selection.
     */
    interface SelectionListener {
        fun onPdSelected(blePd: BlePeripheral)
    }

    companion object {
        private const val TAG = "BleCliqPdConnectionSele"
    }
}
