package com.assaabloy.stg.cliq.go.android.main.cylinders;

import android.content.Context;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Adapter that allows searching among cylinders, and selecting exactly one of them.
 */
public class CylinderSingleSelectionSearchableAdapter
        extends CylinderSelectionSearchableAdapterBase {

    /**
     * Marks that nothing is selected. Keeping the field non-null lets isCylinderSelected call
     * equals on it directly.
     */
    private static final String NO_CYLINDER = "";

    private final boolean deselectable;

    private String selectedCylinderUuid = NO_CYLINDER;

    private CylinderSingleSelectionSearchableAdapter(
            Context context,
            List<CylinderDto> cylinders,
            boolean deselectable) {
        super(context, cylinders);
        this.deselectable = deselectable;
    }

    /**
     * Sets up an adapter that allows searching among cylinderUuids, and temporarily selecting
     * exactly one of them to show it as selected. Such a selection can not be undone in the UI.
     *
     * @param context The context this adapter operates in.
     * @return A new adapter.
     */
    public static CylinderSingleSelectionSearchableAdapter createNonDeselectable(
            Context context,
            List<CylinderDto> cylinders) {
        return new CylinderSingleSelectionSearchableAdapter(context, cylinders, false);
    }

    /**
     * Sets up an adapter that allows searching among cylinderUuids, and temporarily selecting
     * exactly one of them to show it as selected. Such a selection can be undone in the UI, by
     * selecting the selected cylinder.
     *
     * @param context The context this adapter operates in.
     * @return A new adapter.
     */
    public static CylinderSingleSelectionSearchableAdapter createDeselectable(
            Context context,
            List<CylinderDto> cylinders) {
        return new CylinderSingleSelectionSearchableAdapter(context, cylinders, true);
    }

    @Override
    public boolean hasSelectedCylinder() {
        return !NO_CYLINDER.equals(selectedCylinderUuid);
    }

    @Override
    public boolean isCylinderSelected(String cylinderUuid) {
        // A null argument simply yields false.
        return selectedCylinderUuid.equals(cylinderUuid);
    }

    /**
     * Returns NO_CYLINDER rather than null when nothing is selected.
     */
    public String getSelectedCylinderUuid() {
        return selectedCylinderUuid;
    }

    @Override
    public void selectCylinder(String cylinderUuid) {
        Validate.notNull(cylinderUuid);
        // When not deselectable, selecting the current cylinder again keeps it selected. Any other
        // UUID replaces the previous one.
        if(deselectable && isCylinderSelected(cylinderUuid)) {
            selectedCylinderUuid = NO_CYLINDER;
        } else {
            selectedCylinderUuid = cylinderUuid;
        }
        notifyDataSetChanged();
    }
}
