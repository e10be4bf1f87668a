/*
 * Keeps a set of selected key UUIDs on top of the shared key-list adapter, so any number of keys
 * can be checked at once. Each selectKey call toggles one UUID and redraws the list, and the base
 * class reads isKeySelected to show or hide each row's check mark.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import android.content.Context;

import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

public class KeyMultipleSelectionSearchableAdapter extends KeySelectionSearchableAdapterBase {

	/**
	 * Backed by a ConcurrentHashMap, so the set can be read and changed from more than one thread.
	 */
	private final Set<String> selectedKeyUuids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public KeyMultipleSelectionSearchableAdapter(Context context, String fragmentTag, List<KeyDto> keys) {
		super(context, fragmentTag, keys);
	}

	@Override
	public boolean hasSelectedKey() {
		return !selectedKeyUuids.isEmpty();
	}

	@Override
	public boolean isKeySelected(String uuid) {
		return uuid != null && selectedKeyUuids.contains(uuid);
	}

	public Set<String> getSelectedKeyUuids() {
		return Collections.unmodifiableSet(selectedKeyUuids);
	}

	@Override
	public void selectKey(String keyUuid) {
		Validate.notNull(keyUuid);

		if (selectedKeyUuids.contains(keyUuid)) {
			selectedKeyUuids.remove(keyUuid);
		} else {
			selectedKeyUuids.add(keyUuid);
		}

		notifyDataSetChanged();
	}

	public void selectKeys(Iterable<String> keyUuids) {
		Validate.notNull(keyUuids);
		for (String keyUuid : keyUuids) {
			selectKey(keyUuid);
		}
	}

}
