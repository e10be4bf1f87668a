/*
 * Binds KeyDto items into key list rows and groups them under sticky section headers. The base
 * adapter calls setUpView to inflate a row and store its child views in a ViewHolder tag, then
 * calls updateFields to fill in the name, marking, pending-update summary, background and icon for
 * each item. The shared ConnectedDeviceRegister drives both the row icon and the header group. A
 * key in a connected container gets a Bluetooth or USB glyph and is listed under the connected
 * header whatever its other state. getHeaderText maps the id from getHeaderId to a localized label
 * and throws for any id it does not know.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import app.key.CliqIdentity;
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister;
import com.assaabloy.stg.cliq.go.android.main.hardware.main.HardwareRowSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

import java.util.List;
import java.util.Locale;

class KeyRowSearchableAdapter extends HardwareRowSearchableAdapter<KeyDto> {
    public static final String TAG = "KeyRowSearchableAdapter";
    
    /**
     * Header group ids returned by getHeaderId; getHeaderText needs a label branch for each of
     * them.
     */
    static final int HEADER_ID_CONNECTED = 0;
    
    static final int HEADER_ID_PENDING = 1;
    static final int HEADER_ID_UP_TO_DATE = 2;
    static final int HEADER_ID_HARMFUL = 3;
    private static final int HEADER_ID_WITH_TASKS = 4;
    
	private final ConnectedDeviceRegister connectedDeviceRegister;
	private final Logger logger = new Logger(this, TAG);
	
	KeyRowSearchableAdapter(Context context,
	                        List<KeyDto> input,
	                        ConnectedDeviceRegister connectedDeviceRegister) {
		
		super(context, input);
		this.connectedDeviceRegister = connectedDeviceRegister;
	}
	
	@Override
	protected void updateFields(Object uncastedViewHolder, KeyDto data) {
		// The holder is the tag set by setUpView, so the cast only holds for views inflated there.
		ViewHolder viewHolder = (ViewHolder) uncastedViewHolder;		
		updateName(viewHolder.name, data);
		updateMarking(viewHolder.marking, data);
		updatePendingJobs(viewHolder, data);
		// Applied on every bind because the row view may be recycled from another item.
		updateBackground(viewHolder.container);
		updateIcon(viewHolder.icon, data);
	}
	
	@Override
	protected View setUpView(ViewGroup parent) {
        View view = getLayoutInflater().inflate(R.layout.listrow_key, parent, false);
        
        // Each child is looked up once per inflated row, so later binds read the views from the
        // tag instead of searching the view tree.
        ViewHolder viewHolder = new ViewHolder(
        	view.findViewById(R.id.container_key_list_item),
        	(TextView) view.findViewById(R.id.textview_key_row_name),
        	(TextView) view.findViewById(R.id.textview_key_row_marking),
        	(TextView) view.findViewById(R.id.textview_key_row_pending_updates),
        	(TextView) view.findViewById(R.id.icon));

        view.setTag(viewHolder);
        return view;
	}
	
	/**
	 * Chooses between two icon fonts. Keys not in a connected container get a state glyph in the
	 * CLIQ font, and keys in a container get a FontAwesome glyph. The text size is set in pixels
	 * from a dimension resource that matches each font.
	 */
	private void updateIcon(TextView icon, KeyDto data) {
		CliqIdentity keyCliqIdentity = data.getCliqIdentity();
		KeyContainerId keyContainerId = connectedDeviceRegister.getKeyContainerIdForKey(keyCliqIdentity);
		
		if (keyContainerId == null) {
			setKeyIconTextAndColorFromState(icon, data);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, icon.getResources().getDimension(R.dimen.icon_as_text_size_fixed));
            AssaAbloyFontHelper.applyCliqFont(icon);
		} else {
			// Only BLE and USB containers change the glyph text here; for any container the colour
			// is orange when the key has a pending job, otherwise blue.
			if (keyContainerId.isForBlePd()) {
	            icon.setText(R.string.icon_fa_bluetooth);
			}
			else if (keyContainerId.isForUsbPd()) {
	            icon.setText(R.string.icon_fa_usb);
			}
            icon.setTextColor(
            	getColor(
                        data.hasPendingJob() ? R.color.assa_abloy_orange : R.color.assa_abloy_blue));
                
            icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, icon.getResources().getDimension(R.dimen.icon_as_text_size_fixed_fontawesome));
            AssaAbloyFontHelper.applyFontAwesome(icon);
		}
	}

	/**
	 * The checks run in order (handed out, in stock, harmful, blocked), so the first true one
	 * wins. For example, a handed-out key with a pending job shows the key glyph in orange. A key
	 * that matches none of the four is logged, and the IllegalStateException propagates out of
	 * updateIcon and updateFields.
	 */
	private void setKeyIconTextAndColorFromState(TextView icon, KeyDto data) {
		if (data.isHandedOut()) {
			icon.setText(R.string.icon_key);
			icon.setTextColor(getColor(data.hasPendingJob() ? R.color.assa_abloy_orange : R.color.assa_abloy_blue));
		}
		else if (data.isInStock()) {
			icon.setText(R.string.icon_key);
			icon.setTextColor(getColor(data.hasPendingJob() ? R.color.assa_abloy_orange : R.color.gray));
		}
		else if (KeyUtil.isKeyHarmful(data)) {
			icon.setText(R.string.icon_key_block);
			icon.setTextColor(getColor(R.color.assa_abloy_red));
		}
		else {
			if (data.isBlocked()) {
				icon.setText(R.string.icon_key_block);
				icon.setTextColor(getColor(R.color.gray));
			}
			else {
				String errorMessage = String.format("Key has unknown state (key=[%s]).", data);
				logger.error(errorMessage);
				throw new IllegalStateException(errorMessage);
			}
		}
	}
	
    @Override
	protected View setUpHeaderView(ViewGroup parent) {
		View view = getLayoutInflater().inflate(R.layout.key_header, parent, false);
		TextView header = (TextView) view.findViewById(R.id.textview_key_row_header_label);
		HeaderViewHolder headerViewHolder = new HeaderViewHolder(header);
		view.setTag(headerViewHolder);
		return view;
	}

	@Override
	protected String getHeaderText(final int position) {
	    // Labels come from the same id the list uses for grouping, so a new HEADER_ID constant
	    // without a branch here reaches the IllegalArgumentException.
	    final long headerId = getHeaderId(position);
	    final String headerText;
	    if (headerId == HEADER_ID_CONNECTED) {
	    	headerText = getString(R.string.com_connected_key);
	    }
	    else if (headerId == HEADER_ID_PENDING) {
	    	headerText = getString(R.string.generic_need_update);
	    }
	    else if (headerId == HEADER_ID_UP_TO_DATE) {
	    	headerText = getString(R.string.generic_up_to_date);
	    }
	    else if (headerId == HEADER_ID_HARMFUL) {
	    	headerText = getString(R.string.generic_to_be_blocked);
	    }
	    else if (headerId == HEADER_ID_WITH_TASKS) {
	    	headerText = getString(R.string.generic_with_tasks);
	    }
	    else {
	        throw new IllegalArgumentException(String.format(Locale.ROOT,"Unknown header for item at position %d.", position));
	    }
	
	    return headerText;
	}
	
	@Override
	public long getHeaderId(final int position) {
		KeyDto key = getItem(position);
		int result;
		if (connectedDeviceRegister.isKeyConnected(key.getCliqIdentity())) {
			result = HEADER_ID_CONNECTED;
		}
		else if (KeyUtil.isKeyHarmful(key)) {
			result = HEADER_ID_HARMFUL;
		}
		else if (key.hasPendingJob()) {
			result = HEADER_ID_PENDING;
		}
		else if (KeyUtil.INSTANCE.hasStartedTask(key)){
			result = HEADER_ID_WITH_TASKS;
		}
		else {
			result = HEADER_ID_UP_TO_DATE;
		}

	    return result;
	}
	
	private void updateName(TextView nameView, KeyDto key) {
		nameView.setText(KeyUtil.getDisplayName(key));
		int nameColorResId = KeyUtil.getNameColorResId(key);
        nameView.setTextColor(getColor(nameColorResId));
	}
	
	private void updateMarking(TextView markingView, KeyDto key) {
        markingView.setText(key.getMarking());
        int markingColorResId = KeyUtil.getMarkingColorResId(key);
        markingView.setTextColor(getColor(markingColorResId));
	}
	
	private void updatePendingJobs(ViewHolder holder, KeyDto key) {
        // Visibility is set in both branches because the row may be recycled from a key with
        // pending jobs; INVISIBLE keeps the view's space in the layout so the row height does not
        // change.
        if (key.hasPendingJob()) {
            holder.pendingUpdates.setVisibility(View.VISIBLE);
            CharSequence summary = KeyUtil.createPendingUpdateSummary(key);
            holder.pendingUpdates.setText(summary);
        }
        else {
        	holder.pendingUpdates.setVisibility(View.INVISIBLE);
        }
	}
	
	private static void updateBackground(View container) {
		container.setBackgroundResource(R.drawable.list_selector_keys);
	}
	
    /**
     * Caches the row's child views; the fields are final and filled once when the row is inflated.
     */
    private static class ViewHolder {
	    private final View container;
		private final TextView name;
    	private final TextView marking;
    	private final TextView pendingUpdates;
    	private final TextView icon;
    	
    	public ViewHolder(
    			View container, 
    			TextView name, 
    			TextView marking, 
    			TextView pendingUpdate, 
    			TextView icon) {
    		this.container = container;
			this.name = name;
			this.marking = marking;
			this.pendingUpdates = pendingUpdate;
			this.icon = icon;    		
    	}
    }
}
