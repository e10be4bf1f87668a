/*
 * Backs a sticky-header list of cylinders, showing each cylinder's icon, display name and marking
 * in the colours CylinderUtil picks for it. getView recycles row views through a ViewHolder kept
 * as the view's tag, then fills them from the adapter's own copy of the cylinder list. Every row
 * reports the same header id, so the whole list sits under one header whose text is the at-risk
 * cylinders label.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AccessBlockedKeyRowAdapter extends ArrayAdapter<CylinderDto> implements StickyListHeadersAdapter {

    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "AccessBlockedKeyRowAdapter";
    /**
     * The only header id this adapter returns; getHeaderTextForHeaderId maps it to the at-risk
     * label and any other value to an empty string.
     */
    private static final int HEADER_NOT_BLOCKED = 1;

    private final Logger logger = new Logger(this, TAG);

    AccessBlockedKeyRowAdapter(Context context, List<CylinderDto> cylinders) {
        super(context, R.layout.listrow_access, cylinders);
        // getView and updateRowView index this copy, so changes made to the caller's list after
        // construction are not shown.
        this.cylinders = new ArrayList<>(cylinders);
    }

    private final List<CylinderDto> cylinders;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug(String.format(Locale.ROOT, "getView(position=[%d], convertView=[%s], parent=[%s])", position, convertView, parent));
        View rowView = convertView;
        // A null convertView means no recycled row is available, so a fresh row and its holder are
        // inflated; a recycled row already carries its holder in its tag.
        if (rowView == null) rowView = newRowView(parent);
        updateRowView(position, rowView);
        return rowView;
    }

    private View newRowView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.listrow_access, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.icon = (TextView) rowView.findViewById(R.id.icon);
        holder.textView = (TextView) rowView.findViewById(R.id.listrow_access_first_line);
        holder.marking = (TextView) rowView.findViewById(R.id.listrow_access_second_line);
        rowView.setTag(holder);
        return rowView;
    }

    private void updateRowView(int position, View rowView) {
        // The tag was set by newRowView, so every row passed here must have been built there.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        CylinderDto cylinderDto = cylinders.get(position);
        updateName(holder.textView, cylinderDto);
        updateMarking(holder.marking, cylinderDto);
        // The icon is a TextView, so the cylinder's icon is drawn as text, with both the text and
        // its colour resolved from resource ids.
        holder.icon.setText(getString(CylinderUtil.getIconTextResId(cylinderDto)));
        holder.icon.setTextColor(getColor(CylinderUtil.getIconColorResId(cylinderDto)));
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

    @Override
    public long getHeaderId(int position) {
        logger.debug(String.format(Locale.ROOT, "getHeaderId(position=[%d])", position));
        // Constant for every position, so StickyListHeaders shows a single header above all rows.
        return HEADER_NOT_BLOCKED;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        logger.debug(String.format(Locale.ROOT, "getHeaderView(position=[%d], view=[%s], parent=[%s])", position, view, parent));
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.loal_header, parent, false);
            holder.header = (TextView) view.findViewById(R.id.textview_key_row_header_label);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // The cast cannot truncate here because getHeaderId only returns 1.
        String headerText = getHeaderTextForHeaderId((int) getHeaderId(position));
        holder.header.setText(headerText);

        return view;
    }

    /**
     * The parameter holds a header id, not a row position; only HEADER_NOT_BLOCKED gets text, any
     * other id gets an empty string.
     */
    private String getHeaderTextForHeaderId(int position) {
        return position == HEADER_NOT_BLOCKED ? getString(R.string.key_access_cylinders_at_risk) : "";
    }

    private int getColor(int resId) {
        // ContextCompat resolves the colour against the context's theme across API levels.
        return ContextCompat.getColor(getContext(), resId);
    }

    private String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Caches the row's three text views so updateRowView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        TextView icon;
        TextView marking;
        TextView textView;
    }

    private static class HeaderViewHolder {
        TextView header;
    }

}
