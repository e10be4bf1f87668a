/*
 * Fills in the key list's empty-state views when a search or filter leaves no rows.
 * setUpSuggestion reuses the key row layout inside the suggestion group and shows only a lost-key
 * icon and the first match as the name. Clicking the group submits that match as the new search
 * query. setUpEmptySearchAndFilterResult sets the empty-list message.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main;

import android.view.View;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.ActionBarSearchView;
import com.assaabloy.stg.cliq.go.android.main.hardware.main.HardwareRowSearchableAdapterDataSetObserver;

import java.util.List;

import org.apache.commons.lang3.Validate;

public abstract class KeyRowSearchableAdapterDataSetObserver extends HardwareRowSearchableAdapterDataSetObserver<KeyDto> {
	
	KeyRowSearchableAdapterDataSetObserver(
			ActionBarSearchView actionBarSearchView, 
			List<KeyDto> sourceList,
			KeyRowSearchableAdapter adapter,
			View listView) {
		
        super(actionBarSearchView, sourceList, adapter, listView);
    }

	@Override
	protected void setUpSuggestion(final List<String> matches) {
		// Validate.notEmpty throws for a null or empty list, so get(0) below always has an
		// element.
		Validate.notEmpty(matches);

		View group = findViewById(R.id.fragment_key_empty_suggestion);
		TextView iconText = (TextView) group.findViewById(R.id.icon);
		iconText.setText(R.string.icon_key_lost);

		// Marking and pending-update views are GONE, so the reused row shows only the icon and the
		// suggested name.
		View markingText = group.findViewById(R.id.textview_key_row_marking);
		markingText.setVisibility(View.GONE);

		View pendingUpdate = group.findViewById(R.id.textview_key_row_pending_updates);
		pendingUpdate.setVisibility(View.GONE);

		group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAndSubmitSearchViewQuery((CharSequence) matches.get(0));
			}
		});

		TextView suggestion = (TextView) group.findViewById(R.id.textview_key_row_name);
		suggestion.setText(matches.get(0));
	}

	@Override
	protected void setUpEmptySearchAndFilterResult() {
		((TextView) findViewById(R.id.fragment_key_empty_text)).setText(R.string.key_list_empty_after_search_and_filter);
	}
}
