/*
 * Base for searchable cylinder lists shown under sticky headers. Every row falls under the one
 * "available" header. Each row shows an icon, name, marking, an info line and a check mark.
 * Subclasses own the selection state through the three abstract methods; getView asks
 * isCylinderSelected for each bound row, and selectCylinder is the hook that changes it. When
 * built with a related key UUID, the info line warns if that key is blocked in the cylinder;
 * otherwise it reports pending jobs only.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasUuid;
import com.assaabloy.stg.cliq.go.android.main.search.AbstractSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Base class for allowing searching among cylinders, and selecting one or more of them.
 */
abstract class CylinderSelectionSearchableAdapterBase extends AbstractSearchableAdapter<CylinderDto>
        implements StickyListHeadersAdapter {

    /**
     * The only header ID; getHeaderId returns it for every position, and getHeaderText rejects any
     * other value.
     */
    private static final int HEADER_ID_AVAILABLE = 0;

    /**
     * Null when the two-argument constructor is used, which turns off both blocked-key checks in
     * updateInfo.
     */
    private final String relatedKeyUuid;

    /**
     * @param context  The context this adapter operates in.
     * @param cylinders The entries this adapter should show.
     */
    CylinderSelectionSearchableAdapterBase(Context context, List<CylinderDto> cylinders) {
        super(context, cylinders);
        this.relatedKeyUuid = null;
    }

    /**
     * @param context        The context this adapter operates in.
     * @param cylinders       The initial list of entries this adapter should show.
     * @param relatedKeyUuid Which key entries should be shown relative to.
     */
    CylinderSelectionSearchableAdapterBase(
            Context context, List<CylinderDto> cylinders, String relatedKeyUuid) {
        super(context, cylinders);
        this.relatedKeyUuid = relatedKeyUuid;
    }

    @Override
    public CylinderDto getItem(int position) {
        CylinderDto cylinder = super.getItem(position);
        // Turns a missing item into an exception naming the position, e.g. position 5 gives "No
        // cylinder at position 5." instead of a null reaching the row code.
        if (cylinder == null) { throw new NoCylinderAtPositionException(position); }
        return cylinder;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View headerView = convertView;
        if (headerView == null) {
            headerView = newHeaderView(parent);
        }

        // The cast is lossless because getHeaderId only returns HEADER_ID_AVAILABLE (0).
        int headerId = (int) getHeaderId(position);
        updateHeaderView(headerView, headerId);

        return headerView;
    }

    private View newHeaderView(ViewGroup parent) {
        View headerView = getLayoutInflater().inflate(R.layout.cylinder_header, parent, false);

        HeaderViewHolder headerViewHolder = new HeaderViewHolder();
        headerViewHolder.header = (TextView) headerView.findViewById(
                R.id.textview_cylinder_row_header_label);

        headerView.setTag(headerViewHolder);

        return headerView;
    }

    private void updateHeaderView(View headerView, int headerId) {
        // Relies on the HeaderViewHolder tag set in newHeaderView, so recycled header views skip
        // findViewById.
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) headerView.getTag();
        String headerText = getHeaderText(headerId);
        headerViewHolder.header.setText(headerText);
    }

    private String getHeaderText(int headerId) {
        switch (headerId) {
            case HEADER_ID_AVAILABLE:
                return getString(R.string.generic_available);
        }

        // Reached for any ID other than HEADER_ID_AVAILABLE; a subclass that overrides getHeaderId
        // with new IDs must also have text for them.
        throw new IllegalArgumentException(
                String.format(Locale.ROOT, "Unknown header ID %d.", headerId));
    }

    @Override
    public long getHeaderId(int position) {
        // Every row shares ID 0, so the sticky list shows a single "available" header above all
        // cylinders.
        return HEADER_ID_AVAILABLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = newRowView(parent);
        }

        // Uses this class's getItem, so an empty position throws NoCylinderAtPositionException
        // rather than binding null.
        CylinderDto cylinder = getItem(position);
        updateRowView(rowView, cylinder);

        return rowView;
    }

    private View newRowView(ViewGroup parent) {
        View rowView = getLayoutInflater().inflate(R.layout.listrow_selectable_cylinder, parent,
                false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = (TextView) rowView.findViewById(R.id.listrow_selectable_cylinder_icon);
        viewHolder.name = (TextView) rowView.findViewById(R.id.listrow_selectable_cylinder_name);
        viewHolder.marking =
                (TextView) rowView.findViewById(R.id.listrow_selectable_cylinder_marking);
        viewHolder.info = (TextView) rowView.findViewById(R.id.listrow_selectable_cylinder_info);
        viewHolder.checkbox =
                (TextView) rowView.findViewById(R.id.listrow_selectable_cylinder_checkbox);

        rowView.setTag(viewHolder);

        return rowView;
    }

    private void updateRowView(View rowView, CylinderDto cylinder) {
        // Every child view is rebound below, so a recycled row keeps nothing from the cylinder it
        // showed before.
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();

        updateIcon(viewHolder.icon, cylinder);
        updateName(viewHolder.name, cylinder);
        updateMarking(viewHolder.marking, cylinder);
        updateInfo(viewHolder.info, cylinder);
        updateCheckbox(viewHolder.checkbox, cylinder);
    }

    private void updateIcon(TextView icon, CylinderDto cylinder) {
        icon.setText(getString(CylinderUtil.getIconTextResId(cylinder)));
        icon.setTextColor(getColor(CylinderUtil.getIconColorResId(cylinder)));
    }

    private void updateName(TextView name, CylinderDto cylinder) {
        name.setText(CylinderUtil.getDisplayName(cylinder));
        name.setTextColor(getColor(CylinderUtil.getNameColorResId(cylinder)));
    }

    private void updateMarking(TextView marking, CylinderDto cylinder) {
        marking.setText(cylinder.getMarking());
        marking.setTextColor(getColor(CylinderUtil.getMarkingColorResId(cylinder)));
    }

    private void updateInfo(TextView info, CylinderDto cylinder) {
        // Checks run in priority order: currently blocked, then possibly blocked (both red), then
        // pending job (orange); only the first match is shown.
        if (relatedKeyUuid != null && KeyUtil.isKeyCurrentlyBlockedInCylinderOnCylinderSide(
                relatedKeyUuid, cylinder)) {
            info.setVisibility(View.VISIBLE);
            info.setText(R.string.key_access_blocked_current);
            info.setTextColor(getColor(R.color.assa_abloy_red));
        } else if (relatedKeyUuid != null && KeyUtil.isKeyPossiblyBlockedInCylinderOnCylinderSide(
                relatedKeyUuid, cylinder)) {
            info.setVisibility(View.VISIBLE);
            info.setText(R.string.key_access_blocked_maybe);
            info.setTextColor(getColor(R.color.assa_abloy_red));
        } else if (cylinder.hasPendingJob()) {
            info.setVisibility(View.VISIBLE);
            info.setText(CylinderUtil.createPendingUpdateSummary(cylinder));
            info.setTextColor(getColor(R.color.assa_abloy_orange));
        } else {
            // INVISIBLE rather than GONE keeps the info line's space, so rows keep the same height
            // whether or not there is info.
            info.setVisibility(View.INVISIBLE);
        }
    }

    private void updateCheckbox(TextView checkbox, CylinderDto cylinder) {
        // Selection is decided by the subclass; INVISIBLE keeps the check mark's space so the row
        // does not shift when toggled.
        checkbox.setVisibility(isCylinderSelected(cylinder.getUuid()) ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * @param cylinder Uuid to test for equality.
     * @return true if there is a cylinder with the specified Uuid and this adapter currently shows
     * that cylinder. Returns false if Uuid is null or empty, or if there is no cylinder with the
     * specified Uuid, or if such a cylinder is not currently shown by this adapter.
     */
    public boolean containsCylinderUuid(String cylinder) {
        // Null and "" both return false here without scanning the items.
        if (StringUtils.isEmpty(cylinder)) {
            return false;
        } else {
            return matchesAnyItem(new HasUuid(cylinder));
        }
    }

    /**
     * True when the subclass holds at least one selection.
     */
    public abstract boolean hasSelectedCylinder();

    /**
     * Called for every bound row to decide whether its check mark is visible.
     */
    public abstract boolean isCylinderSelected(String cylinderUuid);

    /**
     * Subclasses change their selection state here, and their shown implementations call
     * notifyDataSetChanged so visible rows are rebound.
     */
    public abstract void selectCylinder(String cylinderUuid);

    /**
     * Unchecked, so a bad position surfaces as a runtime failure from getItem and getView.
     */
    private static class NoCylinderAtPositionException extends RuntimeException {

        private static final long serialVersionUID = 4481092361381097034L;

        NoCylinderAtPositionException(int position) {
            super(String.format(Locale.ROOT, "No cylinder at position %d.", position));
        }
    }

    /**
     * Cached in each row's tag so the five findViewById lookups run once per inflated row, not
     * once per bind.
     */
    private static class ViewHolder {

        TextView icon;
        TextView name;
        TextView marking;
        TextView info;
        TextView checkbox;
    }

    private static class HeaderViewHolder {

        TextView header;
    }
}
