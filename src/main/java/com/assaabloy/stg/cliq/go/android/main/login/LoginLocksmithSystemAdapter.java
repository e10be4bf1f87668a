/*
 * Displays authorization systems in a list, one row per system, showing each system's display
 * name. The adapter holds its own copy of the systems, and each row is either a recycled view or a
 * fresh one inflated from the layout given at construction.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;

import java.util.ArrayList;
import java.util.List;

/**
 * The row layout must contain a TextView with id system_item_name, or getView fails when it casts
 * and fills it.
 */
class LoginLocksmithSystemAdapter extends ArrayAdapter<AuthorizationSystemDto>   {
	private final int layoutResourceId;
	
	LoginLocksmithSystemAdapter(Context context, int layoutResourceId,
			List<AuthorizationSystemDto> systemDtos) {
		// The list is copied, so later adapter changes do not touch the caller's list, and caller
		// changes do not reach the adapter.
		super(context, layoutResourceId, new ArrayList<>(systemDtos));
		this.layoutResourceId = layoutResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot false the parent gets its layout params, but the list itself adds
			// the row.
			row = inflater.inflate(layoutResourceId, parent, false);
		}
		
		AuthorizationSystemDto systemDto = getItem(position);
		
		TextView textViewItem = (TextView) row.findViewById(R.id.system_item_name);
		textViewItem.setText(systemDto.getDisplayName());
		
		return row;
   }
}
