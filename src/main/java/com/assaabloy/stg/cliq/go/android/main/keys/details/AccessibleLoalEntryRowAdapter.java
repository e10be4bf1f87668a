/*
 * Lists the cylinders a key can reach, each paired with an optional loal entry, under sticky
 * headers that group rows by that entry's state: to be removed, to be added, up to date, or
 * blocked in when there is no entry. Each row shows the cylinder's icon, name and marking, plus a
 * third line giving the state of this key's entry in the cylinder's unauthorized keys when one
 * exists. Row and header views are recycled through holder objects kept in their tags. getHeaderId
 * and getHeaderTextForHeaderId must stay in step: every id the first returns needs a case in the
 * second, which throws for unknown ids.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details;

import android.content.Context;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class AccessibleLoalEntryRowAdapter extends ArrayAdapter<CylinderLoalEntryPair> implements StickyListHeadersAdapter {

    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "AccessibleLoalEntryRowAdapter";
    /**
     * Header ids; these numeric values are what getHeaderId returns and what
     * getHeaderTextForHeaderId switches on.
     */
    static final int HEADER_PENDING_REMOVED = 0;
    static final int HEADER_PENDING_ADDED = 1;
    static final int HEADER_CURRENT = 2;
    static final int HEADER_BLOCKED_IN = 3;
    /**
     * Uuid of the key whose entry is looked up in each cylinder's unauthorized keys to fill the
     * third row line.
     */
    private final String keyUuid;

    AccessibleLoalEntryRowAdapter(Context context, List<CylinderLoalEntryPair> cylinders, String keyUuid) {
        // The list is copied into the adapter, so later changes to the caller's list don't reach
        // getItem.
        super(context, R.layout.fragment_key_details, new ArrayList<>(cylinders));
        this.keyUuid = keyUuid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A null convertView means no recycled row is available, so a fresh row with its holder is
        // inflated; otherwise the holder comes from the tag.
        if (rowView == null) rowView = newRowView(parent);
        updateRowView(position, rowView);
        return rowView;
    }

    private View newRowView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = layoutInflater.inflate(R.layout.listrow_access, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.icon = (TextView) rowView.findViewById(R.id.icon);
        holder.name = (TextView) rowView.findViewById(R.id.listrow_access_first_line);
        holder.marking = (TextView) rowView.findViewById(R.id.listrow_access_second_line);
        // Third line showing this key's block state in the cylinder; updateBlock hides it when
        // there is none.
        holder.block = (TextView) rowView.findViewById(R.id.listrow_access_third_line);
        rowView.setTag(holder);
        return rowView;
    }

    private void updateRowView(int position, View rowView) {
        ViewHolder holder = (ViewHolder) rowView.getTag();
        CylinderLoalEntryPair cylinderLoalEntryPair = getItem(position);
        CylinderDto cylinderDto = cylinderLoalEntryPair.getCylinder();
        holder.icon.setText(getString(CylinderUtil.getIconTextResId(cylinderDto)));
        holder.icon.setTextColor(getColor(CylinderUtil.getIconColorResId(cylinderDto)));
        updateName(holder.name, cylinderDto);
        updateMarking(holder.marking, cylinderDto);
        updateBlock(holder, cylinderLoalEntryPair);
    }

    /**
     * Shows the third line only when the pair has a loal entry and the cylinder lists this key
     * among its unauthorized keys; for example a pair with an entry but no matching unauthorized
     * key hides it, just like a pair with no entry.
     */
    private void updateBlock(ViewHolder holder, CylinderLoalEntryPair cylinderLoalEntryPair) {
        if (!cylinderLoalEntryPair.hasLoalEntry()) {    // Block in
            holder.block.setVisibility(View.GONE);
        } else {
            CylinderDto cylinder = cylinderLoalEntryPair.getCylinder();
            // IterableUtils.find returns the first element the predicate accepts, or null when
            // none does.
            LoukEntryDto loukEntryDto = IterableUtils.find(cylinder.getUnauthorizedKeys(), new LoukEntryWithKeyUuid(keyUuid));
            if (loukEntryDto == null) {
                holder.block.setVisibility(View.GONE);
            } else {
                holder.block.setVisibility(View.VISIBLE);
                // States are tried in the order added, removed, current, each choosing its own
                // label.
                if (loukEntryDto.isAddedState()) {
                    holder.block.setText(getString(R.string.key_access_blocked_added));
                } else if (loukEntryDto.isRemovedState()) {
                    holder.block.setText(getString(R.string.key_access_blocked_removed));
                } else if (loukEntryDto.isCurrentState()) {
                    holder.block.setText(getString(R.string.key_access_blocked_current));
                }
            }
        }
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
        // Checks run in order: a missing entry wins, then removed, then added, and anything else
        // counts as current. For example an entry in removed state yields 0, putting its row under
        // the to-be-removed header; StickyListHeaders starts a new header wherever adjacent rows
        // have different ids, so list order decides how the groups appear.
        CylinderLoalEntryPair cylinderLoalEntryPair = getItem(position);
        LoalEntryDto loalEntry = cylinderLoalEntryPair.getLoalEntry();
        return loalEntry == null ? HEADER_BLOCKED_IN
            : loalEntry.isRemovedState() ? HEADER_PENDING_REMOVED
            : loalEntry.isAddedState() ? HEADER_PENDING_ADDED
            : HEADER_CURRENT;
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.loal_header, parent, false);
            holder.header = (TextView) view.findViewById(R.id.textview_key_row_header_label);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // getHeaderId only yields 0 to 3, each handled in getHeaderTextForHeaderId, so the cast
        // never truncates and the default case isn't reached from here.
        String headerText = getHeaderTextForHeaderId((int) getHeaderId(position));
        holder.header.setText(headerText);

        return view;
    }

    private int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    private String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * The parameter holds a header id, not a row position.
     */
    private String getHeaderTextForHeaderId(int position) {
        switch(position){
            case HEADER_PENDING_REMOVED: return getString(R.string.generic_to_be_removed);
            case HEADER_PENDING_ADDED: return getString(R.string.generic_to_be_added);
            case HEADER_CURRENT: return getString(R.string.generic_up_to_date);

            case HEADER_BLOCKED_IN: return getString(R.string.key_blocked_in);
            // Any id outside the four constants fails fast with HeaderDoesNotExistException
            // instead of showing a blank header.
            default: throw new HeaderDoesNotExistException(position);
        }
    }

    private static class HeaderDoesNotExistException extends RuntimeException {

        private static final long serialVersionUID = 5303424524813624023L;

        HeaderDoesNotExistException(int position) {
            // The message calls the header id a position; id 7, for example, gives "Position does
            // not exist: 7".
            super(String.format(Locale.ROOT, "Position does not exist: %d", position));
        }
    }

    /**
     * Caches the row's four text views so updateRowView skips findViewById on recycled rows.
     */
    private static class ViewHolder {
        TextView icon;
        TextView marking;
        TextView name;
        TextView block;
    }

    private static class HeaderViewHolder {
        TextView header;
    }

}
