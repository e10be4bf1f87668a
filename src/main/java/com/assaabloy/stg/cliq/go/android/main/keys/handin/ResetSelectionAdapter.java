/*
 * Renders the reset options as rows with an icon, a label and a check mark for the reset step's
 * sticky-header list. Row 0 means keep the key as it is and row 1 means reset it. selectedChoice
 * names the row whose check mark is visible, and all rows share one empty header.
 * setSelectedResetChoice only stores the value, so the caller must call notifyDataSetChanged for
 * the rows to redraw.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

class ResetSelectionAdapter extends ArrayAdapter<String> implements StickyListHeadersAdapter {

    private static final int RESET = 1;
    private static final int DONT_RESET = 0;
    /**
     * Starts at 0, so the keep row is checked until a choice is set.
     */
    private int selectedChoice;

    ResetSelectionAdapter(Context context, String[] resetOptions) {
        // The options array is cloned, so later writes to the caller's array do not change the
        // rows.
        super(context, R.layout.fragment_handin_reset_list_item, resetOptions.clone());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // Recycled row views carry their ViewHolder in the tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.fragment_handin_reset_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (TextView) view.findViewById(R.id.icon);
            viewHolder.name = (TextView) view.findViewById(R.id.textview_key_row_name);
            viewHolder.selected = (TextView) view.findViewById(R.id.checkbox_as_font);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(getItem(position));
        populateAssignedToField(position, viewHolder);
        populateIcons(position, viewHolder);
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        return new View(parent.getContext());
    }

    @Override
    public long getHeaderId(int position) {
        // Every row returns the same id, which puts the whole list under the single empty header.
        return 0;
    }

    void setSelectedResetChoice(int choice) {
        selectedChoice = choice;
    }

    private static void populateIcons(int position, ViewHolder viewHolder) {
        if (position == DONT_RESET) {
            viewHolder.icon.setText(R.string.icon_fa_bookmark);
            AssaAbloyFontHelper.applyFontAwesome(viewHolder.icon);
        } else if (position == RESET) {
            viewHolder.icon.setText(R.string.icon_trash);
            AssaAbloyFontHelper.applyCliqFont(viewHolder.icon);
        }
    }

    private void populateAssignedToField(int position, ViewHolder viewHolder) {
        if (selectedChoice == position) {
            viewHolder.selected.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so labels stay aligned
            // across rows.
            viewHolder.selected.setVisibility(View.INVISIBLE);
        }
    }

    private static class ViewHolder {
        TextView icon;
        TextView name;
        TextView selected;
    }
}
