/*
 * Binds an InformationAdapterItem to a list row by looking up the row's text view on every bind
 * and setting its text from the item's informationId.
 */
package com.assaabloy.stg.cliq.go.android.main.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem

class InformationViewHolder(val itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindItem(item: InformationAdapterItem) {
        (itemView.findViewById(R.id.listitem_information_text) as TextView).setText(item.informationId)
    }
}
