/*
 * Binds access log items to rows of a filterable list. getView reuses a recycled row or inflates a
 * new one and caches its child views in a ViewHolder stored on the row's tag. updateRowView then
 * fills in the key's display name and marking from the key repository, the localized date, and a
 * background colour that marks failed accesses. filterInterval narrows the shown items by date
 * through the base adapter's filter.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.predicates.BetweenDatesPredicate
import com.assaabloy.stg.cliq.go.android.main.search.AbstractFilterableAdapter
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil

import java.util.ArrayList
import java.util.Calendar

/**
 * The context must not be null, and the entries are copied into a new list before being handed to
 * the base adapter.
 */
open class AccessLogRowAdapter(context: Context?, entries: List<AccessLogAdapterItem>) : AbstractFilterableAdapter<AccessLogAdapterItem>(context!!, ArrayList(entries)) {

    private val logger = Logger(this, TAG)

    private val keyRepository: Repository<KeyDto> = KeyRepository

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rowView = convertView

        // A row handed back by the list is reused as is, and only a missing row is inflated, so
        // every row carries a ViewHolder tag.
        rowView = if (rowView == null) newRowView(parent) else rowView

        // Every row, new or reused, is refilled here, so values left over from a recycled row are
        // overwritten.
        updateRowView(rowView, getItem(position)!!)

        return rowView
    }

    /**
     * Only creates the view, without setting the values.
     */
    private fun newRowView(parent: ViewGroup?): View {
        val rowView = this.layoutInflater.inflate(R.layout.listitem_audit_trails, parent, false)
        val holder = ViewHolder()
        holder.row = rowView.findViewById(R.id.linearLayout_listItemAccessLog_root)
        holder.keyFirstLine = rowView.findViewById(R.id.textView_listItemAccessLog_firstLine)
        holder.keySecondLine = rowView.findViewById(R.id.textView_listItemAccessLog_secondLine)
        holder.date = rowView.findViewById(R.id.textView_listItemAuditTrails_date)

        rowView.tag = holder

        return rowView
    }

    private fun updateRowView(rowView: View?, adapterItem: AccessLogAdapterItem) {
        // The tag is set in newRowView, so every row passed in must come from there.
        val holder = rowView?.tag as ViewHolder
        // The key is looked up by the entry's key UUID each time a row is bound; when it is not
        // found, the row shows unknown with an empty second line.
        val keyDto = keyRepository.get(adapterItem.accessLogEntry.keyUuid)

        if (keyDto != null) {
            holder.keyFirstLine.text = KeyUtil.getDisplayName(keyDto)
            holder.keySecondLine.text = keyDto.marking
        } else {
            logger.debug("No key reference in access log entry")
            holder.keyFirstLine.setText(R.string.generic_unknown)
            holder.keySecondLine.text = ""
        }

        val entryDate = adapterItem.accessLogEntry.date
        holder.date.text = if (entryDate == null) this.getString(R.string.generic_unknown) else DateTimeUtil.getLocalizedDateTime(entryDate)

        setRowBackgroundColor(adapterItem.accessLogEntry, holder)
    }

    private fun setRowBackgroundColor(entry: AccessLogEntryDto?, holder: ViewHolder) {
        // Successful entries get a white row and failed ones a light red tint, so failures stand
        // out in the list.
        if (entry!!.isSuccessful()) {
            holder.row.setBackgroundColor(getColor(android.R.color.white))
        } else {
            holder.row.setBackgroundColor(getColor(R.color.assa_abloy_red_20))
        }
    }

    /**
     * Both bounds are passed unchanged to BetweenDatesPredicate, which the base adapter's filter
     * then applies to the items.
     */
    open fun filterInterval(start: Calendar?, end: Calendar?) {
        filter(BetweenDatesPredicate(start, end))
    }

    private class ViewHolder {
        lateinit var row: View
        lateinit var keyFirstLine: TextView
        lateinit var keySecondLine: TextView
        lateinit var date: TextView
    }

    companion object {
        const val TAG = "AccessLogRowAdapter"
    }
}
