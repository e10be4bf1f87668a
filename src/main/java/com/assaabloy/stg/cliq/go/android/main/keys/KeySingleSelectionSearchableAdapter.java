/*
 * Keeps at most one selected key UUID, with NO_KEY meaning none. The factory methods decide
 * whether choosing the current key again clears it (deselectable) or keeps it. Either way,
 * choosing a different key replaces the current one and the list redraws.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import android.content.Context;

import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import java.util.List;

import org.apache.commons.lang3.Validate;

public class KeySingleSelectionSearchableAdapter extends KeySelectionSearchableAdapterBase {

	private final boolean deselectable;

	private static final String NO_KEY = "";

	private String selectedKeyUuid = NO_KEY;

	private KeySingleSelectionSearchableAdapter(Context context, String fragmentTag, List<KeyDto> keys, boolean deselectable) {
		super(context, fragmentTag, keys);
		this.deselectable = deselectable;
	}

	public static KeySingleSelectionSearchableAdapter createNonDeselectable(Context context, String fragmentTag,
			List<KeyDto> keys) {
		return new KeySingleSelectionSearchableAdapter(context, fragmentTag, keys, false);
	}

	public static KeySingleSelectionSearchableAdapter createDeselectable(Context context, String fragmentTag, List<KeyDto> keys) {
		return new KeySingleSelectionSearchableAdapter(context, fragmentTag, keys, true);
	}

	@Override
	public boolean hasSelectedKey() {
		return !NO_KEY.equals(selectedKeyUuid);
	}

	@Override
	public boolean isKeySelected(String uuid) {
		// A null uuid gives false, because equals is called on the field, which is never null.
		return selectedKeyUuid.equals(uuid);
	}

	public String getSelectedKeyUuid() {
		return selectedKeyUuid;
	}

	@Override
	public void selectKey(String keyUuid) {
		Validate.notNull(keyUuid);

		// Example: with A selected, selectKey(A) clears the selection to NO_KEY when deselectable
		// and otherwise keeps A; selectKey(B) always makes B the selection.
		if (deselectable && isKeySelected(keyUuid)) {
			selectedKeyUuid = NO_KEY;
		} else {
			selectedKeyUuid = keyUuid;
		}

		notifyDataSetChanged();
	}

}
