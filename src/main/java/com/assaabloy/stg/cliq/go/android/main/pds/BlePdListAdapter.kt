/*
 * Shows BlePd rows in a RecyclerView, diffed by AdapterItemDiffUtil, each drawn as a card with a
 * fixed short name, the MAC address and a remove button. The adapter hands itself to every
 * ItemViewHolder as the listener, so a remove tap comes back to onRemovePdClicked, which posts a
 * confirmation dialog event on the event bus. There is one view type: the layout resource id.
 */
package com.assaabloy.stg.cliq.go.android.main.pds

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdRemoval
import com.assaabloy.stg.cliq.go.android.main.dialog.event.DialogEventBuilder
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil

import app.cache.notify.MacAddress
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

class BlePdListAdapter : ListAdapter<BlePdAdapterItem, RecyclerView.ViewHolder>(
    AdapterItemDiffUtil()
), BlePdAdapterItem.Listener {

    private val logger = Logger(this, TAG)
    /**
     * Assigned from the parent in onCreateViewHolder; it is uninitialised until the first holder
     * is created.
     */
    private lateinit var context: Context

    /**
     * Using the layout id as the view type lets onCreateViewHolder inflate viewType directly.
     */
    override fun getItemViewType(position: Int): Int = R.layout.listitem_added_devices

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItemViewType always returns the one layout id, so the cast holds for holders this
        // adapter created.
        when (getItemViewType(position)) {
            R.layout.listitem_added_devices ->
                (holder as BlePdListAdapter.ItemViewHolder).bindItem(getItem(position))
            else ->
                throw IllegalArgumentException("Unexpected ViewHolder: ${holder.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context

        return when (viewType) {
            R.layout.listitem_added_devices ->
                ItemViewHolder(
                    LayoutInflater
                        .from(context)
                        .inflate(viewType, parent, false),
                    context,
                    this
                )
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    class ItemViewHolder(
        itemView: View,
        val context: Context,
        val listener: BlePdAdapterItem.Listener
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * The name shown is always the fixed short device string, never taken from the BlePd; only
         * the marking text shows the item's MAC address.
         */
        fun bindItem(item: BlePdAdapterItem) {
            // Inside this block `context` resolves to the item view's context
            with(itemView) {
                val name = context.getString(R.string.generic_mpd_short)
                findViewById<TextView>(R.id.textView_listitemAddedDevices_name)
                    .setDeviceName(name)
                findViewById<AppCompatImageButton>(R.id.imageView_listitemAddedDevices_icon)
                    .setColorFilter(ContextCompat.getColor(context, R.color.assa_abloy_contrast_90))

                val colorPrimary =
                    ContextCompat.getColor(context, R.color.assa_abloy_black_90)
                val colorSecondary = ContextCompat.getColor(context, R.color.text_secondary)

                with(findViewById<TextView>(R.id.textView_listitemAddedDevices_marking)) {
                    text = item.blePd.macAddress.toString()
                }

                findViewById<TextView>(R.id.textView_listitemAddedDevices_name)
                    .setTextColor(colorPrimary)
                findViewById<TextView>(R.id.textView_listitemAddedDevices_marking)
                    .setTextColor(colorSecondary)
                findViewById<CardView>(R.id.cardView_listitemAddedDevices)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            ContextProvider.getApplicationContext(),
                            R.color.assa_abloy_contrast_05
                        )
                    )

                // The lambda captures this item, and each bind replaces it, so a recycled holder
                // reports its current row's address.
                findViewById<ImageButton>(R.id.imageButton_listitemAddedDevices_remove)
                    .setOnClickListener {
                        listener.onRemovePdClicked(item.blePd.macAddress)
                    }
            }
        }

        private fun TextView.setDeviceName(deviceName: String?) {
            when {
                // Null or non-empty text is set as is; only an empty string falls back to the
                // unknown label, e.g. "" shows the unknown string, while null leaves the view
                // empty.
                deviceName?.isNotEmpty() != false -> text = deviceName
                else -> setText(R.string.generic_unknown)
            }
        }
    }

    /**
     * Removes nothing itself; it posts a confirmation dialog keyed by the MAC string and built
     * around a RequestBlePdRemoval for that address.
     */
    override fun onRemovePdClicked(macAddress: MacAddress) {
        logger.debug(String.format("onRemovePdClicked(macAddress=[%s])", macAddress))

        EventBusProvider.post(
            DialogEventBuilder()
                .withKeyId(macAddress.toString())
                .withSubText(getString(R.string.device_programming_device_connection_info_peripheral_remove))
                .buildConfirmation(RequestBlePdRemoval(macAddress))
        )
    }

    /**
     * Goes through ContextProvider, so it does not depend on the lateinit context being set.
     */
    private fun getString(@StringRes resId: Int): String =
        ContextProvider.getString(resId)

    companion object {
        const val TAG = "BlePdListAdapter"
    }
}
