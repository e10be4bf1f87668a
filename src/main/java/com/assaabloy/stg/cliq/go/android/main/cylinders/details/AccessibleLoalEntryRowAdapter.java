/*
 * Fills a sticky-header list with keys related to one cylinder and groups each key under one of
 * five headers. getHeaderId ranks a key by checking, in a fixed order,
 * KeyUtil.isKeyHarmfulForCylinder, then an authorization entry for this cylinder in removed, added
 * or current state, then an entry for the key among the cylinder's unauthorized keys.
 * getHeaderView turns that id into a label through getHeaderTextForHeaderId. getView reuses rows
 * through a ViewHolder kept as the view tag, filling icon, name and marking from KeyUtil and a
 * status line from the cylinder's unauthorized-key entry. The cylinder is fixed at construction
 * and read by every check.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.details;

import android.content.Context;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoalEntryWithCylinderUuid;
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class AccessibleLoalEntryRowAdapter extends ArrayAdapter<KeyDto> implements StickyListHeadersAdapter {
    public static final String TAG = "AccessibleLoalEntryRowAdapter";
    /**
     * Header ids for getHeaderTextForHeaderId; getHeaderId returns the literals 0 to 4 rather than
     * these names, so both places must change together.
     */
    static final int HEADER_BLOCKED_WITH_ACCESS = 0;
    static final int HEADER_PENDING_REMOVED = 1;
    static final int HEADER_PENDING_ADDED = 2;
    static final int HEADER_CURRENT = 3;
    static final int HEADER_BLOCKED = 4;
    private final CylinderDto cylinder;

    AccessibleLoalEntryRowAdapter(Context context, List<KeyDto> objects, CylinderDto cylinder) {
        // The list is copied, so add or remove calls on this adapter leave the caller's list
        // unchanged.
        super(context, R.layout.listrow_access, new ArrayList<>(objects));
        this.cylinder = cylinder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row already carries its ViewHolder tag, so only a fresh row is inflated.
        if (rowView == null) {
            rowView = newRowView(parent);
        }

        KeyDto key = getItem(position);

        updateRowView(rowView, key);

        return rowView;
    }

    @Override
    public long getHeaderId(int position) {
        KeyDto key = getItem(position);

        long headerId;

        // The first matching case wins. A key for which isKeyHarmfulForCylinder is true and which
        // also has a current entry goes under 0, and a key with both a removed and a current entry
        // for this cylinder goes under 1.
        if (KeyUtil.isKeyHarmfulForCylinder(key, cylinder)) {
            headerId = 0;
        } else if (hasPendingRemoveLoalForThisCylinder(key)) {
            headerId = 1;
        } else if (hasPendingAddLoalForThisCylinder(key)) {
            headerId = 2;
        } else if (hasCurrentLoalForThisCylinder(key)) {
            headerId = 3;
        } else if (isKeyBlockedInThisCylinder(key)) {
            headerId = 4;
        } else {
            // A key that matches none of the five cases stops the list, so every key given to this
            // adapter must fit one of them.
            throw new UnsupportedOperationException(String.format("Unhandled state for key: [%s]", key));
        }

        return headerId;
    }

    private boolean isKeyBlockedInThisCylinder(KeyDto key) {
        // True when any entry in the cylinder's unauthorized keys matches the key's uuid.
        return IterableUtils.matchesAny(cylinder.getUnauthorizedKeys(), new LoukEntryWithKeyUuid(key.getUuid()));
    }

    private boolean hasCurrentLoalForThisCylinder(KeyDto key) {
        List<LoalEntryDto> loalEntries = key.getAuthorizations();

        // Only entries whose cylinder uuid equals this cylinder's count. The scan stops at the
        // first one in current state, and an empty list gives false.
        for (LoalEntryDto loal : loalEntries) {
            if (loal.getCylinderUuid().equals(cylinder.getUuid())) {
                if (loal.isCurrentState()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same scan as the current-state check, but it looks for an entry in added state.
     */
    private boolean hasPendingAddLoalForThisCylinder(KeyDto key) {
        List<LoalEntryDto> loalEntries = key.getAuthorizations();

        for (LoalEntryDto loal : loalEntries) {
            if (loal.getCylinderUuid().equals(cylinder.getUuid())) {
                if (loal.isAddedState()) {
                    return true;
                }
            }
        }

        return false;
    }

    private View newRowView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives the row its layout parameters, while
        // the list adds the row itself.
        View rowView = inflater.inflate(R.layout.listrow_access, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = (TextView) rowView.findViewById(R.id.icon);
        viewHolder.name = (TextView) rowView.findViewById(R.id.listrow_access_first_line);
        viewHolder.marking = (TextView) rowView.findViewById(R.id.listrow_access_second_line);
        viewHolder.status = (TextView) rowView.findViewById(R.id.listrow_access_third_line);
        // updateRowView reads this tag, so every row it fills must come from here.
        rowView.setTag(viewHolder);
        return rowView;
    }

    private void updateRowView(View rowView, KeyDto key) {
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.icon.setCompoundDrawablesWithIntrinsicBounds(KeyUtil.INSTANCE.getIconResId(key), 0, 0, 0);
        holder.icon.setTextColor(getColor(KeyUtil.getIconColorResId(key)));
        holder.name.setText(KeyUtil.getDisplayName(key));
        holder.name.setTextColor(getColor(KeyUtil.getNameColorResId(key)));
        holder.marking.setText(key.getMarking());
        holder.marking.setTextColor(getColor(KeyUtil.getMarkingColorResId(key)));

        updateBlock(key, holder);
    }

    private void updateBlock(KeyDto key, ViewHolder holder) {
        // The status line is shown only when the key has an authorization entry for this cylinder
        // and the cylinder also lists the key among its unauthorized keys.
        if (!IterableUtils.matchesAny(key.getAuthorizations(), new LoalEntryWithCylinderUuid(cylinder.getUuid()))) {
            holder.status.setVisibility(View.GONE);
        } else {
            LoukEntryDto blocked = IterableUtils.find(
                    cylinder.getUnauthorizedKeys(),
                    new LoukEntryWithKeyUuid(key.getUuid()));

            if (blocked == null) {
                holder.status.setVisibility(View.GONE);
            } else {
                holder.status.setVisibility(View.VISIBLE);

                // The text is chosen from the entry's state, checking added, then removed, then
                // current.
                if (blocked.isAddedState()) {
                    holder.status.setText(getString(R.string.key_access_blocked_added));
                } else if (blocked.isRemovedState()) {
                    holder.status.setText(getString(R.string.key_access_blocked_removed));
                } else if (blocked.isCurrentState()) {
                    holder.status.setText(getString(R.string.key_access_blocked_current));
                }
            }
        }
    }

    @ColorInt
    private int getColor(@ColorRes int textColor) {
        return ContextCompat.getColor(getContext(), textColor);
    }

    private CharSequence getString(int resId) {
        return getContext().getString(resId);
    }

    private boolean hasPendingRemoveLoalForThisCylinder(KeyDto key) {
        List<LoalEntryDto> loalEntries = key.getAuthorizations();

        // Same scan as the current-state check, but it looks for an entry in removed state.
        for (LoalEntryDto loal : loalEntries) {
            if (loal.getCylinderUuid().equals(cylinder.getUuid())) {
                if (loal.isRemovedState()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.loal_header, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.textview_key_row_header_label);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // getHeaderId only yields 0 to 4, so the narrowing cast loses nothing.
        String headerText = getHeaderTextForHeaderId((int) getHeaderId(position));

        holder.header.setText(headerText);

        return convertView;
    }

    String getHeaderTextForHeaderId(int headerId) {
        String headerText;

        switch(headerId) {
            case HEADER_BLOCKED_WITH_ACCESS:
                headerText = getContext().getString(R.string.generic_to_be_blocked);
                break;
            case HEADER_PENDING_REMOVED:
                headerText = getContext().getString(R.string.generic_to_be_removed);
                break;
            case HEADER_PENDING_ADDED:
                headerText = getContext().getString(R.string.generic_to_be_added);
                break;
            case HEADER_CURRENT:
                headerText = getContext().getString(R.string.generic_up_to_date);
                break;
            case HEADER_BLOCKED:
                headerText = getContext().getString(R.string.generic_blocked);
                break;
            default:
                // Any id outside the five constants throws, and the exception carries that id.
                throw new HeaderDoesNotExistException(headerId);
        }
        return headerText;
    }

    static class HeaderDoesNotExistException extends RuntimeException {
        private static final long serialVersionUID = 1719441168043332199L;

        HeaderDoesNotExistException(int pos) {
            // Locale.ROOT keeps the digits in the message the same on every device locale.
            super(String.format(Locale.ROOT, "Position does not exist: %d", pos));
        }
    }

    private static class ViewHolder {
        TextView icon;
        TextView name;
        TextView marking;
        TextView status;
    }

    private static class HeaderViewHolder {
        TextView header;
    }
}
