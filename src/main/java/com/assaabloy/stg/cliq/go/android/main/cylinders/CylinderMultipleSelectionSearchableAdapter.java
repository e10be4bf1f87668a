package com.assaabloy.stg.cliq.go.android.main.cylinders;

import android.content.Context;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

/**
 * Adapter that allows searching among cylinders, and selecting multiple of them.
 */
public class CylinderMultipleSelectionSearchableAdapter
        extends CylinderSelectionSearchableAdapterBase {

    /**
     * Backed by a concurrent map, which rejects null, so every stored UUID must be non-null.
     */
    private final Set<String> selectedCylinderUuids =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * @param context  The context this adapter operates in.
     * @param cylinders The entries this adapter should show.
     */
    public CylinderMultipleSelectionSearchableAdapter(
            Context context,
            List<CylinderDto> cylinders) {
        super(context, cylinders);
    }

    /**
     * @param context        The context this adapter operates in.
     * @param cylinders       The initial list of entries this adapter should show.
     * @param relatedKeyUuid Which key entries should be shown relative to.
     */
    public CylinderMultipleSelectionSearchableAdapter(
            Context context,
            List<CylinderDto> cylinders,
            String relatedKeyUuid) {
        super(context, cylinders, relatedKeyUuid);
    }

    @Override
    public boolean hasSelectedCylinder() {
        return !selectedCylinderUuids.isEmpty();
    }

    @Override
    public boolean isCylinderSelected(String uuid) {
        // The null check is needed because this set throws on contains(null).
        return (uuid != null) && selectedCylinderUuids.contains(uuid);
    }

    public int getNumSelectedCylinderUuids() {
        return selectedCylinderUuids.size();
    }

    public Set<String> getSelectedCylinderUuids() {
        // Read-only view that still reflects later selection changes.
        return Collections.unmodifiableSet(selectedCylinderUuids);
    }

    /**
     * Toggles the cylinder: selecting an already selected UUID deselects it.
     */
    @Override
    public void selectCylinder(String cylinderUuid) {
        Validate.notNull(cylinderUuid);

        if (selectedCylinderUuids.contains(cylinderUuid)) {
            selectedCylinderUuids.remove(cylinderUuid);
        } else {
            selectedCylinderUuids.add(cylinderUuid);
        }
        notifyDataSetChanged();
    }

    /**
     * Each UUID is toggled, so one that appears twice ends up unselected.
     */
    public void selectCylinders(Iterable<String> cylinderUuids) {
        Validate.notNull(cylinderUuids);
        for (String cylinderUuid : cylinderUuids) {
            selectCylinder(cylinderUuid);
        }
    }

    public void selectAll() {
        // Replaces any earlier selection with every item from getOriginalItems.
        selectedCylinderUuids.clear();

        for (CylinderDto cylinder : getOriginalItems()) {
            selectedCylinderUuids.add(cylinder.getUuid());
        }

        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedCylinderUuids.clear();
        notifyDataSetChanged();
    }
}
