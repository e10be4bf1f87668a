/*
 * Lists certificate entries in a RecyclerView. The list holds AdapterItem values diffed by
 * AdapterItemDiffUtil, and each must be a CertificateEntryAdapterItem, because binding casts to
 * that type. Callers set itemListener and deleteListener to react to row taps and delete taps.
 * showAsAction shows or hides the delete button on every row.
 */
package com.assaabloy.stg.cliq.go.android.main.login.certificate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.util.ActivationUtil
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone

class CertificateListAdapter : ListAdapter<AdapterItem, CertificateListAdapter.CertificateViewHolder>(AdapterItemDiffUtil()) {

    var itemListener: ((certificate: CertificateEntry) -> Unit)? = null
    var deleteListener: ((certificate: CertificateEntry) -> Unit)? = null

    /**
     * Delete button visibility is read only while binding, so a change rebinds all rows through
     * notifyDataSetChanged.
     */
    var showAsAction = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onBindViewHolder(holder: CertificateViewHolder, position: Int) {
        // The holder's current adapter position is used rather than the position argument. An item
        // of any other AdapterItem type throws ClassCastException here.
        holder.bindCertificate(getItem(holder.adapterPosition) as CertificateEntryAdapterItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CertificateViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.listitem_certificate, parent, false))

    inner class CertificateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), AdapterItem {
        fun bindCertificate(certificateEntryAdapterItem: CertificateEntryAdapterItem) =
            with(itemView) {
                val certificateEntry = certificateEntryAdapterItem.certificateEntry
                findViewById<TextView>(R.id.textView_listItemCertificate_name).text = certificateEntry.displayName
                // An empty message hides the expiration view entirely (gone). Otherwise the text
                // is shown in a color chosen from the same last valid date.
                val expirationMessage = ActivationUtil.getExpirationMessage(certificateEntry.lastValidDate)
                findViewById<TextView>(R.id.textView_listItemCertificate_expiration).apply {
                    showIfElseGone(expirationMessage.isNotEmpty())
                    text = expirationMessage
                    setTextColor(ActivationUtil.getExpirationMessageTextColor(certificateEntry.lastValidDate))
                }
                findViewById<Button>(R.id.button_listItemCertificate_delete).showIfElseGone(showAsAction)
                findViewById<ConstraintLayout>(R.id.constraintLayout_listitem_certificate_root)
                        .setOnClickListener {
                            // Listeners are read at click time, not at bind time, so setting them
                            // after binding still takes effect; a null listener makes the tap do
                            // nothing.
                            itemListener?.invoke(certificateEntry)
                        }
                findViewById<Button>(R.id.button_listItemCertificate_delete)
                        .setOnClickListener {
                            deleteListener?.invoke(certificateEntry)
                        }
            }
    }

    /**
     * Wraps an entry so it fits the AdapterItem list; as a data class, its equality follows the
     * wrapped entry's fields.
     */
    data class CertificateEntryAdapterItem(val certificateEntry: CertificateEntry) : AdapterItem

    companion object {
        const val TAG = "CertificateListAdapter"
    }
}
