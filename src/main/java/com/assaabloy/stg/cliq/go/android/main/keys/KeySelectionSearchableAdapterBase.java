/*
 * Supplies rows and section headers for a searchable key list, splitting keys into a connected
 * section and an available section. sort puts ConnectedKeyComparator ahead of the caller's order,
 * and getHeaderId asks the connected-device register about each row. While registered between
 * onResume and onPause, connect and disconnect events re-sort the list on the main thread.
 * Subclasses define how selection works through the abstract selection methods, which
 * updateCheckbox reads for each row.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.ThreadUtil;
import com.assaabloy.stg.cliq.go.android.R;
import app.key.CliqIdentity;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.HasUuid;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService;
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister;
import com.assaabloy.stg.cliq.go.android.main.comparator.ConnectedKeyComparator;
import com.assaabloy.stg.cliq.go.android.main.search.AbstractSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.comparators.ComparatorChain;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

abstract class KeySelectionSearchableAdapterBase extends AbstractSearchableAdapter<KeyDto>
		implements StickyListHeadersAdapter, ConnectedDeviceRegister.KeyListener {

	/**
	 * These IDs also serve as section keys: the sticky-headers list groups rows that share an ID
	 * under one header.
	 */
	private static final int HEADER_ID_CONNECTED = 0;
	private static final int HEADER_ID_AVAILABLE = 1;

	/**
	 * Row child views are cached in the row's tag, so recycled rows skip the findViewById lookups.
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

	private final ConnectedDeviceRegister connectedDeviceRegister;
	private final String fragmentTag;

	/**
	 * The register comes from the AvailableKeyService singleton, and fragmentTag later keys the
	 * listener registration, so it must not be null.
	 */
	KeySelectionSearchableAdapterBase(Context context, String fragmentTag, List<KeyDto> keys) {
		super(context, keys);

		Validate.notNull(fragmentTag);

		AvailableKeyService availableKeyService = AvailableKeyService.getInstance();
		this.connectedDeviceRegister = availableKeyService.getConnectedDeviceRegister();
		this.fragmentTag = fragmentTag;
	}

	/**
	 * Registers this adapter for connect and disconnect callbacks under fragmentTag, and onPause
	 * removes it by that same tag.
	 */
	public void onResume() {
		connectedDeviceRegister.registerKeyListener(fragmentTag, this);
	}

	public void onPause() {
		connectedDeviceRegister.unregisterKeyListener(fragmentTag);
	}

	@Override
	public void sort(Comparator<KeyDto> comparator) {
		// ComparatorChain applies ConnectedKeyComparator first, and the given comparator only
		// orders keys that the first one treats as equal.
		super.sort(new ComparatorChain<KeyDto>(Arrays.asList(new Comparator[]{new ConnectedKeyComparator(), comparator})));
	}

	@Override
	public KeyDto getItem(int position) {
		// A null item becomes NoKeyAtPositionException, so header and row code can use the key
		// directly without a null check.
		KeyDto key = super.getItem(position);

		if (key == null) {
			throw new NoKeyAtPositionException(position);
		}

		return key;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View headerView = convertView;
		if (headerView == null) {
			headerView = newHeaderView(parent);
		}
		// The cast loses nothing because getHeaderId only returns HEADER_ID_CONNECTED or
		// HEADER_ID_AVAILABLE.
		int headerId = (int) getHeaderId(position);
		updateHeaderView(headerView, headerId);
		return headerView;
	}

	@Override
	public void onKeyConnected(CliqIdentity keyId) {
		// The register's callback is handed to the main thread before reSort, because the data
		// behind the list view must change there.
		ThreadUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				reSort();
			}
		});
	}

	@Override
	public void onKeyDisconnected(CliqIdentity keyId) {
		// Same main-thread hand-off as onKeyConnected; after the re-sort, getHeaderId places the
		// disconnected key under the available header.
		ThreadUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				reSort();
			}
		});
	}

	private View newHeaderView(ViewGroup parent) {
		View headerView = getLayoutInflater().inflate(R.layout.key_header, parent, false);
		HeaderViewHolder headerViewHolder = new HeaderViewHolder();
		headerViewHolder.header = (TextView) headerView.findViewById(R.id.textview_key_row_header_label);
		headerView.setTag(headerViewHolder);
		return headerView;
	}

	private void updateHeaderView(View headerView, int headerId) {
		HeaderViewHolder headerViewHolder = (HeaderViewHolder) headerView.getTag();
		String headerText = getHeaderText(headerId);
		headerViewHolder.header.setText(headerText);
	}

	private String getHeaderText(int headerId) {
		switch (headerId) {
			case HEADER_ID_CONNECTED:
				return getString(R.string.com_connected_key);
			case HEADER_ID_AVAILABLE:
				return getString(R.string.generic_available);
			default:
				// This is reached only if getHeaderId returns an ID that has no case here.
				throw new IllegalArgumentException(String.format(Locale.ROOT, "Unknown header ID %d.", headerId));
		}
	}

	@Override
	public long getHeaderId(int position) {
		KeyDto key = getItem(position);
		// The state is checked live for each position, so a key's section follows its current
		// connection state as reported by the register.
		return connectedDeviceRegister.isKeyConnected(key.getCliqIdentity()) ? HEADER_ID_CONNECTED : HEADER_ID_AVAILABLE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A non-null convertView is a recycled row that already carries a ViewHolder tag, so only
		// a null one needs inflating.
		if (rowView == null) {
			rowView = newRowView(parent);
		}
		KeyDto key = getItem(position);
		updateRowView(rowView, key);
		return rowView;
	}

	private View newRowView(ViewGroup parent) {
		View rowView = getLayoutInflater().inflate(R.layout.listrow_selectable_key, parent, false);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.icon = (TextView) rowView.findViewById(R.id.listrow_selectable_key_icon);
		viewHolder.name = (TextView) rowView.findViewById(R.id.listrow_selectable_key_name);
		viewHolder.marking = (TextView) rowView.findViewById(R.id.listrow_selectable_key_marking);
		viewHolder.info = (TextView) rowView.findViewById(R.id.listrow_selectable_key_info);
		viewHolder.checkbox = (TextView) rowView.findViewById(R.id.listrow_selectable_key_checkbox);

		rowView.setTag(viewHolder);

		return rowView;
	}

	private void updateRowView(View rowView, KeyDto key) {
		ViewHolder viewHolder = (ViewHolder) rowView.getTag();
		updateIcon(viewHolder.icon, key);
		updateName(viewHolder.name, key);
		updateMarking(viewHolder.marking, key);
		updateInfo(viewHolder.info, key);
		updateCheckbox(viewHolder.checkbox, key);
	}

	private void updateIcon(TextView icon, KeyDto key) {
		icon.setCompoundDrawablesWithIntrinsicBounds(KeyUtil.INSTANCE.getIconResId(key), 0, 0, 0);
		icon.setTextColor(getColor(KeyUtil.getIconColorResId(key)));
	}

	private void updateName(TextView name, KeyDto key) {
		name.setText(KeyUtil.getDisplayName(key));
		name.setTextColor(getColor(KeyUtil.getNameColorResId(key)));
	}

	private void updateMarking(TextView marking, KeyDto key) {
		marking.setText(key.getMarking());
		marking.setTextColor(getColor(KeyUtil.getMarkingColorResId(key)));
	}

	private void updateInfo(TextView info, KeyDto key) {
		// Keys without a pending job hide the info line with INVISIBLE rather than GONE, so the
		// line still takes up its space.
		if (key.hasPendingJob()) {
			info.setVisibility(View.VISIBLE);
			info.setText(KeyUtil.createPendingUpdateSummary(key));
		} else {
			info.setVisibility(View.INVISIBLE);
		}
	}

	private void updateCheckbox(TextView checkbox, KeyDto key) {
		// Visibility follows the subclass's selection rule; INVISIBLE keeps the check mark's space
		// in the row.
		checkbox.setVisibility(isKeySelected(key.getUuid()) ? View.VISIBLE : View.INVISIBLE);
	}

	public abstract boolean hasSelectedKey();

	public abstract boolean isKeySelected(String uuid);

	public abstract void selectKey(String keyUuid);

	public boolean containsKeyUuid(String keyUuid) {
		// A null or empty UUID returns false before any item is scanned with HasUuid, so a missing
		// saved value simply reads as absent.
		return !StringUtils.isEmpty(keyUuid) && matchesAnyItem(new HasUuid(keyUuid));
	}

	private static class NoKeyAtPositionException extends RuntimeException {
		private static final long serialVersionUID = 4481092361381097034L;

		NoKeyAtPositionException(int position) {
			super(String.format(Locale.ROOT, "No key at position %d.", position));
		}
	}

}
