/*
 * Binds audit trail entries to list rows and filters them by date. getView reuses a recycled row
 * or inflates a new one that holds a ViewHolder, and updateRowView then fills it. It looks the key
 * up by UUID in the key repository to show its name and marking, localizes the date, and tints the
 * background of failed entries. filterInterval narrows the shown entries to a date range through
 * the base adapter's filter.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.AuditTrailEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.AccessLogAdapterItem;
import com.assaabloy.stg.cliq.go.android.main.predicates.BetweenDatesPredicate;
import com.assaabloy.stg.cliq.go.android.main.search.AbstractFilterableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Adapter for connecting a audit trails data model to a ListView.
 */
class AuditTrailRowAdapter extends AbstractFilterableAdapter<AuditTrailEntryDto> {
    public static final String TAG = "AuditTrailRowAdapter";

    private final Logger logger = new Logger(this, TAG);

    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    AuditTrailRowAdapter(Context context,
                         List<AuditTrailEntryDto> objects)
    {
        // The adapter keeps its own copy, so later changes to the caller's list do not alter what
        // is shown or filtered.
        super(context, new ArrayList<>(objects));
    }

    @Override
    public View getView(int position,
                        View convertView,
                        ViewGroup parent)
    {
        View rowView = convertView;

        // A recycled row already carries a ViewHolder from newRowView, so only null needs
        // inflating. Binding still runs on every call because a reused row still shows a previous
        // entry's data.
        if (null == rowView) {
            rowView = newRowView(parent);
        }

        AuditTrailEntryDto entry = getItem(position);

        updateRowView(rowView, entry);

        return rowView;
    }

    private View newRowView(ViewGroup parent) {
        // Passing parent with attachToRoot false gives the row the parent's layout parameters
        // while leaving it to the ListView to attach the row.
        View rowView = getLayoutInflater().inflate(R.layout.listrow_audit_trails, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.row = rowView.findViewById(R.id.row_id);
        holder.keyFirstLine = (TextView) rowView.findViewById(R.id.firstLine);
        holder.keySecondLine = (TextView) rowView.findViewById(R.id.secondLine);
        holder.date = (TextView) rowView.findViewById(R.id.textview_date);

        rowView.setTag(holder);

        return rowView;
    }

    private void updateRowView(View rowView,
                               AuditTrailEntryDto auditTrailEntryDto)
    {
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // When the repository has no key for this UUID, the first line shows the generic unknown
        // text and the second is cleared, so a recycled row keeps no old marking.
        KeyDto key = keyRepository.get(auditTrailEntryDto.getKeyUuid());

        if (null == key) {
            logger.debug("No key reference in audit trail entry");

            holder.keyFirstLine.setText(R.string.generic_unknown);
            holder.keySecondLine.setText("");
        }
        else {
            holder.keyFirstLine.setText(KeyUtil.getDisplayName(key));
            holder.keySecondLine.setText(key.getMarking());
        }

        String date = auditTrailEntryDto.getDate();
        String dateText;

        if (null == date) {
            dateText = getString(R.string.generic_unknown);
        }
        else {
            dateText = DateTimeUtil.getLocalizedDateTime(date);
        }

        holder.date.setText(dateText);
        setRowBackgroundColor(auditTrailEntryDto, holder);
    }

    private void setRowBackgroundColor(AuditTrailEntryDto auditTrailEntryDto,
                                       ViewHolder holder)
    {
        // Both branches set a colour, white for successful entries and the light red tint for
        // failed ones, so a recycled row never keeps the previous entry's colour.
        if (auditTrailEntryDto.isSuccessful()) {
            holder.row.setBackgroundColor(getColor(R.color.white));
        }
        else {
            holder.row.setBackgroundColor(getColor(R.color.assa_abloy_red_20));
        }
    }

    void filterInterval(Calendar from, Calendar to) {
        final BetweenDatesPredicate betweenDates = new BetweenDatesPredicate(from, to);
        // The predicate reads the date of an access-log entry.
        filter(entry -> {
            // Each audit entry's date is copied into a throwaway access-log entry so the same date
            // predicate can judge it. The bounds are applied as BetweenDatesPredicate defines
            // them.
            AccessLogEntryDto accessLogEntry = new AccessLogEntryDto();
            accessLogEntry.setDate(entry.getDate());
            return betweenDates.evaluate(new AccessLogAdapterItem(accessLogEntry));
        });
    }

    /**
     * Caches the row's views on its tag so each bind skips repeated findViewById lookups.
     */
    private static class ViewHolder {
        private View row;
        private TextView keyFirstLine;
        private TextView keySecondLine;
        private TextView date;
    }
}
