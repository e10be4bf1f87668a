/*
 * Fills in the cylinder screen's views when search and filter leave the list empty. It shows
 * either a tappable suggestion that runs a search for the first match, or a message that nothing
 * matches. The callbacks look up views in the root view given at construction. refreshActiveRow is
 * left abstract, so the creator supplies it; CylinderFragment passes its own refreshActiveRow.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main;

import android.view.View;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.main.ActionBarSearchView;
import com.assaabloy.stg.cliq.go.android.main.hardware.main.HardwareRowSearchableAdapterDataSetObserver;

import java.util.List;

import org.apache.commons.lang3.Validate;

public abstract class CylinderRowSearchableAdapterDataSetObserver extends HardwareRowSearchableAdapterDataSetObserver<CylinderDto> {

    CylinderRowSearchableAdapterDataSetObserver(ActionBarSearchView searchView, List<CylinderDto> cylinders, CylinderRowSearchableAdapter cylinderRowSearchableAdapter, View rootView) {
        super(searchView, cylinders, cylinderRowSearchableAdapter, rootView);
    }

    @Override
    protected void setUpSuggestion(final List<String> matches) {
        // Validate.notEmpty throws for a null or empty list, so at least one match exists for the
        // get(0) calls below.
        Validate.notEmpty(matches);

        View group = findViewById(R.id.fragment_cylinder_empty_suggestion);
        // The suggestion reuses the cylinder row layout, so its marking and pending-update fields
        // are hidden and only the name remains.
        View markingTextView = group.findViewById(R.id.textview_cylinder_row_marking);
        markingTextView.setVisibility(View.GONE);
        View pendingUpdatesTextView = group.findViewById(R.id.textview_cylinder_row_pending_updates);
        pendingUpdatesTextView.setVisibility(View.GONE);
        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the suggestion puts the first match into the search view and submits it
                // as a new query.
                setAndSubmitSearchViewQuery(matches.get(0));
            }
        });
        TextView suggestion = (TextView) group.findViewById(R.id.textview_cylinder_row_name);
        suggestion.setText(matches.get(0));
    }

    @Override
    protected void setUpEmptySearchAndFilterResult() {
        TextView emptyTextView = (TextView) findViewById(R.id.fragment_cylinder_empty_text);
        emptyTextView.setText(R.string.cylinder_list_empty_after_search_and_filter);
    }
}
