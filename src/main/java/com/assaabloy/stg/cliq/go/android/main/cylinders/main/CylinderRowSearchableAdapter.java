/*
 * Renders cylinders as list rows grouped under section headers for at risk, needs update and up to
 * date. getHeaderId picks a cylinder's section, and getHeaderText turns that id into a label.
 * setUpView inflates a row and attaches a ViewHolder. updateFields casts that holder back and
 * fills each field with texts and colours from CylinderUtil.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.main.hardware.main.HardwareRowSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;

import java.util.List;
import java.util.Locale;

public class CylinderRowSearchableAdapter extends HardwareRowSearchableAdapter<CylinderDto> {

    /**
     * Copies of the header ids for tests; the values must stay equal to the private constants
     * below.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {}

        static final int HEADER_ID_AT_RISK = 1;
        static final int HEADER_ID_PENDING = 2;
        static final int HEADER_ID_UP_TO_DATE = 3;
    }

    /**
     * Section ids returned by getHeaderId; getHeaderText maps each one to its label.
     */
    private static final int HEADER_ID_AT_RISK   = 1;
    private static final int HEADER_ID_PENDING   = 2;
    private static final int HEADER_ID_UP_TO_DATE = 3;

    private static class ViewHolder {
        TextView name;
        TextView marking;
        TextView pendingUpdates;
        TextView icon;
        View container;
    }

    CylinderRowSearchableAdapter(Context context, List<CylinderDto> cylinders) {
        super(context, cylinders);
    }

    /**
     * The checks run in order, so at risk wins over pending. For example, an at-risk cylinder that
     * also has a pending job gets id 1. A cylinder that is neither at risk nor pending gets id 3.
     */
    @Override
    public long getHeaderId(int position) {
        CylinderDto cylinder = getItem(position);
        return CylinderUtil.isCylinderAtRisk(cylinder) ? HEADER_ID_AT_RISK : cylinder.hasPendingJob() ?
                HEADER_ID_PENDING : HEADER_ID_UP_TO_DATE;
    }

    @Override
    protected void updateFields(Object uncastedViewHolder, CylinderDto cylinder) {
        ViewHolder viewHolder = (ViewHolder)uncastedViewHolder;
        updateName(viewHolder.name, cylinder);
        updateMarking(viewHolder.marking, cylinder);
        updatePendingJobs(viewHolder, cylinder);
        updateBackground(viewHolder.container);
        updateCylinderIcon(viewHolder, cylinder);
    }

    @Override
    protected View setUpView(ViewGroup parent) {
        // The holder is stored as the view's tag so the looked-up child views can be reused when
        // the row is filled again.
        View view = getLayoutInflater().inflate(R.layout.listrow_cylinder, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.container = view.findViewById(R.id.container_cylinder_list_item);
        viewHolder.name = (TextView) view.findViewById(R.id.textview_cylinder_row_name);
        viewHolder.marking = (TextView) view.findViewById(R.id.textview_cylinder_row_marking);
        viewHolder.pendingUpdates = (TextView) view.findViewById(R.id.textview_cylinder_row_pending_updates);
        viewHolder.icon = (TextView) view.findViewById(R.id.icon);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    protected View setUpHeaderView(ViewGroup parent) {
        View headerView = getLayoutInflater().inflate(R.layout.cylinder_header, parent, false);
        TextView header = (TextView) headerView.findViewById(R.id.textview_cylinder_row_header_label);
        // The header label is wrapped in the shared header holder type and kept as the header
        // view's tag.
        HardwareRowSearchableAdapter.HeaderViewHolder holder = new HardwareRowSearchableAdapter.HeaderViewHolder(header);
        headerView.setTag(holder);
        return headerView;
    }

    @Override
    protected String getHeaderText(int position) {
        final String headerText;
        // Recomputes the section id for this position; any id outside the three known values
        // throws IllegalArgumentException.
        long headerId = getHeaderId(position);
        if (headerId == HEADER_ID_AT_RISK) {
            headerText = getString(R.string.generic_at_risk);
        } else if (headerId == HEADER_ID_PENDING) {
            headerText = getString(R.string.generic_need_update);
        } else if (headerId == HEADER_ID_UP_TO_DATE) {
            headerText = getString(R.string.generic_up_to_date);
        } else {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Unknown header for item at position %d.", position));
        }
        return headerText;
    }

    private void updateCylinderIcon(ViewHolder viewHolder, CylinderDto cylinder) {
        // Both the icon colour and the icon text are chosen per cylinder; the icon is a TextView,
        // so its glyph is set as text.
        viewHolder.icon.setTextColor(getColor(CylinderUtil.getIconColorResId(cylinder)));
        viewHolder.icon.setText(CylinderUtil.getIconTextResId(cylinder));
    }

    private void updateName(TextView name, CylinderDto cylinder) {
        name.setText(CylinderUtil.getDisplayName(cylinder));

        int nameColorResId = CylinderUtil.getNameColorResId(cylinder);
        name.setTextColor(getColor(nameColorResId));
    }

    private void updateMarking(TextView marking, CylinderDto cylinder) {
        marking.setText(cylinder.getMarking());

        int markingColorResId = CylinderUtil.getMarkingColorResId(cylinder);
        marking.setTextColor(getColor(markingColorResId));
    }

    /**
     * INVISIBLE rather than GONE keeps the summary's space, so rows with and without pending jobs
     * keep the same layout.
     */
    private static void updatePendingJobs(ViewHolder viewHolder, CylinderDto hardware) {
        if (hardware.hasPendingJob()) {
            viewHolder.pendingUpdates.setVisibility(View.VISIBLE);
            CharSequence pendingUpdateSummary = CylinderUtil.createPendingUpdateSummary(hardware);
            viewHolder.pendingUpdates.setText(pendingUpdateSummary);
        } else {
            viewHolder.pendingUpdates.setVisibility(View.INVISIBLE);
        }
    }

    private static void updateBackground(View container) {
        container.setBackgroundResource(R.drawable.list_selector_keys);
    }
}
