/*
 * Fills rows in a list of keys for one selected cylinder. Each row shows the key's name, marking
 * and icon. A status line tells whether the cylinder's unauthorized-key entries hold the key, and
 * in which state. An optional checkbox is checked from a saved list of key UUIDs. Row views are
 * inflated once and then reused: newRowView caches their child views in a ViewHolder stored as the
 * view's tag, and updateRowView rebinds all fields on every getView call.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.LoukEntryWithKeyUuid;
import com.assaabloy.stg.cliq.go.android.main.search.AbstractSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;

public class AccessibleKeyRowSearchableAdapter extends AbstractSearchableAdapter<KeyDto> {

    /**
     * UUID looked up in the cylinder repository each time a row is bound; the cylinder must exist
     * there, since its unauthorized keys are read without a null check.
     */
    private final String selectedCylinderUuid;
    private final List<String> checkedIds;

    private Repository<CylinderDto> cylinderRepository;

    public AccessibleKeyRowSearchableAdapter(
            Context context,
            List<KeyDto> items,
            String selectedCylinderUuid,
            List<String> savedAccessIds) {
        super(context, items);
        this.selectedCylinderUuid = selectedCylinderUuid;
        // Copied so later changes to the caller's list do not change which rows are checked; null
        // means the row checkboxes are not touched at all.
        this.checkedIds = (savedAccessIds == null) ? null : new ArrayList<>(savedAccessIds);
        this.cylinderRepository = CylinderRepositoryFactory.create();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row that already carries a ViewHolder tag from
        // newRowView.
        View rowView = convertView;

        if (rowView == null) {
            rowView = newRowView(parent);
        }

        KeyDto keyDto = super.getItem(position);
        updateRowView(rowView, keyDto);

        return rowView;
    }

    private View newRowView(ViewGroup parent) {
        View rowView = getLayoutInflater().inflate(
                R.layout.listrow_edit_key_access, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) rowView.findViewById(R.id.firstLine);
        holder.marking = (TextView) rowView.findViewById(R.id.secondLine);
        holder.status = (TextView) rowView.findViewById(
                R.id.fragment_cylinder_edit_key_access_keyrow_loalstate);
        holder.icon = (TextView) rowView.findViewById(R.id.icon);

        rowView.setTag(holder);

        return rowView;
    }

    private void updateRowView(View rowView, KeyDto key) {
        // Relies on the tag set in newRowView; every field below is rebound, because a recycled
        // row still shows the previous key's values.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        updateName(holder.name, key);
        updateMarking(holder.marking, key);
        holder.icon.setCompoundDrawablesWithIntrinsicBounds(KeyUtil.INSTANCE.getIconResId(key), 0, 0, 0);
        holder.icon.setTextColor(getColor(KeyUtil.getIconColorResId(key)));

        // The cylinder is fetched for each row rather than cached, so repository changes show up
        // the next time the row is bound.
        CylinderDto selectedCylinder = cylinderRepository.get(selectedCylinderUuid);
        // find returns null when no unauthorized-key entry has this key's UUID, meaning the key is
        // not blocked in this cylinder.
        LoukEntryDto loukEntryDto = IterableUtils.find(
                selectedCylinder.getUnauthorizedKeys(), new LoukEntryWithKeyUuid(key.getUuid()));
        if (loukEntryDto == null) {
            // Set explicitly in both branches so a recycled row never keeps a status line from
            // another key.
            holder.status.setVisibility(View.GONE);
        } else {
            holder.status.setVisibility(View.VISIBLE);

            if (loukEntryDto.isAddedState()) {
                holder.status.setText(getString(R.string.key_access_blocked_added));

            } else if (loukEntryDto.isRemovedState()) {
                holder.status.setText(getString(R.string.key_access_blocked_removed));

            } else if (loukEntryDto.isCurrentState()) {
                holder.status.setText(getString(R.string.key_access_blocked_current));
            }
        }

        // Only when saved IDs were given; the checkbox is then checked exactly when this key's
        // UUID is in the copied list.
        if (checkedIds != null) {
            CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.fragment_cylinder_edit_key_access_checkbox);
            checkBox.setChecked(checkedIds.contains(key.getUuid()));
        }
    }

    private void updateName(TextView name, KeyDto key) {
        name.setText(KeyUtil.getDisplayName(key));
        int nameColorResId = KeyUtil.getNameColorResId(key);
        name.setTextColor(getColor(nameColorResId));
    }

    private void updateMarking(TextView marking, KeyDto key) {
        marking.setText(key.getMarking());
        int markingColorResId = KeyUtil.getMarkingColorResId(key);
        marking.setTextColor(getColor(markingColorResId));
    }

    private static class ViewHolder {

        TextView icon;
        TextView name;
        TextView marking;
        TextView status;
    }
}
