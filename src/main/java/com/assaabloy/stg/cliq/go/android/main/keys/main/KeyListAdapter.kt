/*
 * Shows a RecyclerView list that mixes information rows, section headers and key rows, all held as
 * AdapterItem values. getItemViewType maps each item class to a layout resource id.
 * onCreateViewHolder inflates that id and picks the matching holder, and onBindViewHolder casts
 * the holder back by item class. Key rows take their name, marking, pending-job text, icon, icon
 * size and progress bar from a KeyDto paired with a ConnectedDeviceRegister. The Context saved
 * when a holder is created is later used by a key row's click listener to open the key details
 * screen.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister
import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivityIntent
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.viewholders.InformationViewHolder

class KeyListAdapter : ListAdapter<AdapterItem, RecyclerView.ViewHolder>(
    AdapterItemDiffUtil()
) {

    /**
     * Set in onCreateViewHolder from the parent and read by KeyViewHolder's click listener.
     * Because a holder is always created before it is bound, the listener never reads it before it
     * has been set.
     */
    lateinit var context: Context

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate viewType
     * directly. An item of any other class throws here, before any holder is made.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = getItem(position)) {
            is InformationAdapterItem -> R.layout.listitem_information
            is HeaderAdapterItem -> R.layout.listitem_key_header
            is KeyAndConnectedDeviceRegisterHolder -> R.layout.listitem_key_item
            else -> throw IllegalArgumentException("Unexpected item: ${item.javaClass.canonicalName}")
        }
    }

    /**
     * The casts hold only while this when and getItemViewType map each item class to the same
     * holder. A key item always arrives in a KeyViewHolder, because its layout id selected that
     * holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is KeyAndConnectedDeviceRegisterHolder -> (holder as KeyViewHolder).bindKey(item)
            is HeaderAdapterItem -> (holder as HeaderViewHolder).bindHeader(item)
            is InformationAdapterItem -> (holder as InformationViewHolder).bindItem(item)
            else -> throw IllegalArgumentException("Unexpected item: ${item.javaClass.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The context is overwritten on every creation; all holders get it from the same parent.
        context = parent.context
        return when (viewType) {
            R.layout.listitem_information -> {
                val view = LayoutInflater.from(context).inflate(viewType, parent, false)
                InformationViewHolder(view)
            }
            R.layout.listitem_key_header -> {
                val view = LayoutInflater.from(context).inflate(viewType, parent, false)
                HeaderViewHolder(view)
            }
            R.layout.listitem_key_item -> {
                val view = LayoutInflater.from(context).inflate(viewType, parent, false)
                KeyViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }


    /**
     * Declared as a nested class, not an inner one, because it needs no adapter state. titleId is
     * a string resource id, so setText(Int) resolves it.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.textView_listItemKeyHeader_label)

        fun bindHeader(item: HeaderAdapterItem) {
            title.setText(item.titleId)
        }
    }


    /**
     * Declared inner so the click listener in bindKey can reach the adapter's context field.
     */
    inner class KeyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * size is in pixels and is applied to both width and height. Assigning layoutParams back
         * makes the view take the new size.
         */
        private fun setKeyIconSize(root: View, size: Int) {
            val iconView = root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon)
            val layoutParams = iconView.layoutParams
            layoutParams.height = size
            layoutParams.width = size
            iconView.layoutParams = layoutParams
        }

        /**
         * Takes the first state that matches: handed out, then in stock, then harmful, then
         * blocked. In the first two branches the colour starts as orange and keeps it only when a
         * job is pending. For example, a handed-out key with no pending job gets the blue_60 key
         * icon, and one with a pending job stays orange. Harmful and blocked keys ignore pending
         * jobs. A key matching no state throws and stops the bind.
         */
        private fun setKeyIconTextAndColorFromState(root: View, key: KeyDto) {
            var color = R.color.assa_abloy_orange
            if (key.isHandedOut) {
                root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon)
                    .setImageResource(R.drawable.ic_key_only)
                if (!key.hasPendingJob()) color = R.color.assa_abloy_blue_60
                AndroidUtil.setDrawableColor(
                    root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon),
                    color
                )
            } else if (key.isInStock) {
                root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon)
                    .setImageResource(R.drawable.ic_key_only)
                if (!key.hasPendingJob()) color = R.color.gray
                AndroidUtil.setDrawableColor(
                    root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon),
                    color
                )
            } else if (KeyUtil.isKeyHarmful(key)) {
                root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon)
                    .setImageResource(R.drawable.ic_blocked_key)
                AndroidUtil.setDrawableColor(
                    root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon),
                    R.color.assa_abloy_red
                )
            } else if (key.isBlocked) {
                root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon)
                    .setImageResource(R.drawable.ic_blocked_key)
                AndroidUtil.setDrawableColor(
                    root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon),
                    R.color.gray
                )
            } else {
                throw IllegalStateException("KeyAndConnectedDeviceRegisterHolder has unknown state (key=[$key]).")
            }
        }

        /**
         * Both parts are needed: a pending job on a key that is not connected shows only the
         * description text, not the spinner.
         */
        private fun shouldShowUpdatingProgress(
            key: KeyDto,
            register: ConnectedDeviceRegister
        ): Boolean {
            return key.hasPendingJob() && register.isKeyConnected(key.cliqIdentity)
        }

        /**
         * Without a container id from the register, the icon falls back to the key's own state.
         * With one, a PD icon is chosen and tinted orange when a job is pending, otherwise
         * blue_60.
         */
        private fun updateIcon(
            root: View,
            key: KeyDto,
            connectedDeviceRegister: ConnectedDeviceRegister
        ) {
            val keyContainerId = connectedDeviceRegister.getKeyContainerIdForKey(key.cliqIdentity)
            if (keyContainerId == null) {
                setKeyIconTextAndColorFromState(root, key)
            } else {
                // When both flags are false, neither branch sets an image, but the tint below is
                // still applied.
                if (keyContainerId.isForBlePd) {
                    root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon)
                        .setImageResource(R.drawable.ic_pd_key_bluetooth)
                } else if (keyContainerId.isForUsbPd) {
                    root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon)
                        .setImageResource(R.drawable.ic_pd_key_usb)
                }

                AndroidUtil.setDrawableColor(
                    root.findViewById<AppCompatImageView>(R.id.imageView_listItemKeyItem_leftIcon),
                    if (key.hasPendingJob()) R.color.assa_abloy_orange else R.color.assa_abloy_blue_60
                )
            }
        }

        private fun updateMarking(root: View, key: KeyDto) {
            root.findViewById<TextView>(R.id.textView_listItemKeyItem_subtitle).text = key.marking
            // The colour comes from KeyUtil as a resource id and is resolved against the view's
            // context.
            val colorResId = KeyUtil.getMarkingColorResId(key)
            root.findViewById<TextView>(R.id.textView_listItemKeyItem_subtitle).setTextColor(
                ContextCompat.getColor(root.context, colorResId)
            )
        }

        private fun updateName(root: View, key: KeyDto) {

            root.findViewById<TextView>(R.id.textView_listItemKeyItem_title).text =
                KeyUtil.getDisplayName(key)
            val colorResId = KeyUtil.getNameColorResId(key)
            root.findViewById<TextView>(R.id.textView_listItemKeyItem_title).setTextColor(
                ContextCompat.getColor(root.context, colorResId)
            )
        }

        /**
         * INVISIBLE keeps the description's space in the layout, unlike GONE, so a row's height
         * does not depend on pending jobs.
         */
        private fun updatePendingJobs(root: View, key: KeyDto) {
            if (key.hasPendingJob()) {
                root.findViewById<TextView>(R.id.textView_listItemKeyItem_description).apply {
                    visibility = View.VISIBLE
                    text = KeyUtil.createPendingUpdateSummary(key)
                }
            } else {
                root.findViewById<TextView>(R.id.textView_listItemKeyItem_description).visibility =
                    View.INVISIBLE
            }
        }

        /**
         * Each view is updated in both of its states, so a recycled row carries nothing over from
         * the key it showed before.
         */
        fun bindKey(keyAndConnectedDeviceRegisterHolder: KeyAndConnectedDeviceRegisterHolder) {
            val key = keyAndConnectedDeviceRegisterHolder.key
            val root = itemView

            updateName(root, key)

            updateMarking(root, key)

            updatePendingJobs(root, key)

            // The icon image and tint are set here, before the size below is applied.
            updateIcon(root, key, keyAndConnectedDeviceRegisterHolder.connectedDeviceRegister)

            val showUpdateProgress =
                shouldShowUpdatingProgress(key, keyAndConnectedDeviceRegisterHolder.connectedDeviceRegister)

            // The icon shrinks to size_8 while the spinner is shown and is size_12 otherwise.
            setKeyIconSize(
                root, root.context.resources.getDimensionPixelSize(
                    if (showUpdateProgress) R.dimen.assa_abloy_size_8
                    else R.dimen.assa_abloy_size_12
                )
            )
            root.findViewById<ProgressBar>(R.id.progressBar_listItemKeyItem).visibility =
                if (showUpdateProgress) View.VISIBLE else View.INVISIBLE
            // The listener is replaced on every bind, so a recycled row opens the key it shows
            // now.
            itemView.setOnClickListener {
                // The action label sent to BehaviourTracker on each tap.
                BehaviourTracker.trackAction("Key List :: View key details")
                // Only the key's uuid goes into the intent; the details screen gets nothing else
                // from this row.
                context.startActivity(KeyDetailsActivityIntent(context, keyAndConnectedDeviceRegisterHolder.key.uuid))
            }
        }
    }

    /**
     * Pairs a key with the register that tells whether it is connected and through which
     * container.
     */
    class KeyAndConnectedDeviceRegisterHolder(
        val key: KeyDto,
        val connectedDeviceRegister: ConnectedDeviceRegister
    ) : AdapterItem {
        /**
         * Returns false for every item, so whenever the diff callback asks this method, the row is
         * treated as changed and bound again.
         */
        override fun isContentTheSame(item: AdapterItem) = false
    }
}
