/*
 * Backs a sticky-header list of BLE programming devices (BlePd), placing each row under a
 * "selected" or an "available" header and styling it by selection and availability. Rows start as
 * a copy of the devices passed in. addNewItems refreshes them by merging the repository's current
 * devices with those already shown, sorting selected devices first, and notifying the list. A row
 * click does not change the selection itself; it posts a removal or select request on the event
 * bus. Row and header views are recycled through ViewHolder and HeaderViewHolder objects stored as
 * view tags.
 */
package com.assaabloy.stg.cliq.go.android.main.devicefinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.TimeUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import app.cache.notify.MacAddress;
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId;
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdRemoval;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelect;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LeDeviceListAdapter extends BaseAdapter implements StickyListHeadersAdapter, View.OnClickListener {

    public static final String TAG = "LeDeviceListAdapter";

    /**
     * A device whose last observation is more than 30000 ms old is drawn as unavailable; see
     * hasKeyTimedOut.
     */
    private static final int OBSERVED_TIMEOUT_MILLIS = 30000;
    /**
     * getHeaderId returns one of these two ids, and getHeaderText maps each id to its label.
     */
    private static final int HEADER_ID_UNSELECTED = 1;
    private static final long HEADER_ID_SELECTED = 0;
    private final Logger logger = new Logger(this, TAG);

    private final Context context;
    private final LayoutInflater inflater;

    private final UnmodifiableSelectionRepository<MacAddress, BlePd> blePdSelectionRepository;
    private final UnmodifiableRepository<MacAddress, BlePd> blePdRepository;

    /**
     * Rows in display order. getView and isItemSelected cast entries to BlePd, so only BlePd
     * instances may be stored here.
     */
    private final List<AbstractKeyContainer> keyContainerItems;

    /**
     * foundPds is copied into a new list, so clear and addNewItems never alter the caller's list.
     */
    LeDeviceListAdapter(Context aContext, List<BlePd> foundPds, UnmodifiableSelectionRepository<MacAddress, BlePd> blePdSelectionRepository, UnmodifiableRepository<MacAddress, BlePd> blePdRepository) {
        this.context = aContext;

        this.keyContainerItems = new ArrayList<>();
        this.keyContainerItems.addAll(foundPds);

        this.blePdSelectionRepository = blePdSelectionRepository;
        this.blePdRepository = blePdRepository;

        this.inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Starts with no rows and uses the shared repositories from BlePdRepositoryFactory.
     */
    LeDeviceListAdapter(Context aContext) {
        this(aContext, new ArrayList<BlePd>(), BlePdRepositoryFactory.getSelectionRepository(), BlePdRepositoryFactory.getRepository());
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        logger.debug(String.format(Locale.ROOT, "getView(position=[%d], convertView=[%s], parent=[%s])", position, view, parent));
        ViewHolder holder = null;
        // A layout is inflated only when no recycled view is given. The ViewHolder stored as its
        // tag lets reused rows skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.listrow_device_finder, null);
            holder = createAndInitializeViewHolder(view);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BlePd pd = (BlePd) keyContainerItems.get(position);
        updateViews(pd, holder);
        return view;
    }

    @Override
    public int getCount() {
        return keyContainerItems.size();
    }

    @Override
    public AbstractKeyContainer getItem(int position) {
        return keyContainerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        logger.debug(String.format(Locale.ROOT, "getHeaderView(position=[%d], view=[%s], parent=[%s])", position, convertView, parent));
        if (convertView == null) {
            convertView = setUpHeaderView(parent);
        }
        HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();

        holder.header.setText(getHeaderText(position));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        logger.debug(String.format(Locale.ROOT, "getHeaderId(position=[%d])", position));
        // The header id is read from the current selection, not from the list order. Headers
        // therefore match the rows only while sort has grouped the selected devices first.
        return isItemSelected(position) ? HEADER_ID_SELECTED : HEADER_ID_UNSELECTED;
    }

    @Override
    public void onClick(View view) {
        logger.debug(String.format("onClick(view=[%s])", view));
        // The tag is the ViewHolder set in createAndInitializeViewHolder. updateViews rewrote its
        // macAddress when the row was last bound, so it names the device shown in that recycled
        // row.
        ViewHolder key = (ViewHolder) view.getTag();

        // A selected device gets a removal request, and any other device gets a select request.
        // The repository is not changed here, so the list changes only once the posted event has
        // been handled elsewhere.
        if (blePdSelectionRepository.containsSelected(key.macAddress)) {
            EventBusProvider.post(new RequestBlePdRemoval(key.macAddress));
        } else {
            EventBusProvider.post(new RequestBlePdSelect(key.macAddress));
        }
    }

    public void sort() {
        // Collections.sort is stable, so devices keep their relative order within each group. The
        // comparator copies the selection when it is built, so the order reflects the selection at
        // the moment of this call.
        Collections.sort(keyContainerItems, new PersistedFirstComparator(blePdSelectionRepository));

    }

    /**
     * Repository devices come first, in listAll order, followed by previously shown devices that
     * the repository no longer holds, so those remain listed. For example, repository [A, B] and
     * shown [B, C] merge to [A, B, C] before sorting.
     */
    void addNewItems() {
        List<BlePd> blePdsInRepository = blePdRepository.listAll();
        List<AbstractKeyContainer> newKeyContainerItems = new ArrayList<>(blePdsInRepository.size());
        Set<KeyContainerId> newKeyContainerIds = new HashSet<>(blePdsInRepository.size());

        for (BlePd blePd : blePdsInRepository) {
            newKeyContainerItems.add(blePd);
            newKeyContainerIds.add(blePd.getId());
        }

        for (AbstractKeyContainer oldItem : keyContainerItems) {
            // Duplicates are matched by KeyContainerId, so the repository's instance replaces the
            // stale one already shown.
            if (!newKeyContainerIds.contains(oldItem.getId())) {
                newKeyContainerItems.add(oldItem);
            }
        }

        keyContainerItems.clear();
        keyContainerItems.addAll(newKeyContainerItems);
        // Sorting happens before the notification, so the list redraws once, in its final order.
        sort();
        notifyDataSetChanged();
    }

    public void clear() {
        keyContainerItems.clear();
        notifyDataSetChanged();
    }

    private boolean isItemSelected(int position) {
        // The cast assumes every row is a BlePd.
        BlePd pd = (BlePd) getItem(position);
        return blePdSelectionRepository.containsSelected(pd.getMacAddress());
    }

    private View setUpHeaderView(ViewGroup parent) {
        final View viewSub = inflater.inflate(R.layout.key_header, parent, false);

        TextView header = (TextView) viewSub.findViewById(R.id.textview_key_row_header_label);
        HeaderViewHolder holder = new HeaderViewHolder(header);
        viewSub.setTag(holder);

        return viewSub;
    }

    /**
     * A selected header shows a plural string counted over every selected device in the
     * repository, not only the devices shown in this list. The else branch cannot be reached while
     * getHeaderId returns only the two known ids.
     */
    String getHeaderText(int position) {
        long headerId = getHeaderId(position);
        String result;

        if (headerId == HEADER_ID_SELECTED) {
            int numberOfDevices = blePdSelectionRepository.listSelected().size();
            result = getQuantityString(R.plurals.com_ble_programming_devices_added, numberOfDevices);
        } else if (headerId == HEADER_ID_UNSELECTED) {
            result = getString(R.string.com_ble_programming_devices_available);
        } else {
            throw new UnsupportedOperationException(String.format(Locale.ROOT, "Unhandled header id: [%d]", headerId));
        }

        return result;
    }

    private ViewHolder createAndInitializeViewHolder(View rowView) {
        ViewHolder viewHolder = new ViewHolder();

        // Buttons
        viewHolder.buttonContainerLeft = rowView.findViewById(R.id.button_container_left);
        viewHolder.buttonContainerRight = rowView.findViewById(R.id.button_container_right);
        viewHolder.buttonContainerParent = rowView.findViewById(R.id.container);
        // The whole container is the click target. Its tag is the same ViewHolder, which onClick
        // reads to find the MAC address.
        viewHolder.buttonContainerParent.setOnClickListener(this);
        viewHolder.buttonContainerParent.setTag(viewHolder);
        viewHolder.buttonContainerParent.setEnabled(true);
        viewHolder.buttonIcon = (TextView) rowView.findViewById(R.id.button_icon);
        // The action icon stays white in every row state; the state methods change only its glyph.
        viewHolder.buttonIcon.setTextColor(getColor(R.color.white));

        // Devices
        viewHolder.bleMacAddress = (TextView) rowView.findViewById(R.id.ble_mac_address);
        viewHolder.deviceIcon = (TextView) rowView.findViewById(R.id.icon);
        viewHolder.deviceName = (TextView) rowView.findViewById(R.id.ble_name);

        // RSSI
        viewHolder.rssiIcon = (TextView) rowView.findViewById(R.id.textview_rssi_icon);
        viewHolder.rssiIconBackground = (TextView) rowView.findViewById(R.id.textview_rssi_icon_background);
        // The background always shows the five-level glyph, while setSignalLevel changes only
        // rssiIcon.
        viewHolder.rssiIconBackground.setText(R.string.icon_signal_5);

        rowView.setTag(viewHolder);

        return viewHolder;
    }

    private void updateViews(final BlePd pd, ViewHolder viewHolder) {
        logger.verbose(String.format("updateViews(pd=[%s], viewHolder=[%s])", pd, viewHolder));

        viewHolder.deviceName.setText(pd.getName());
        MacAddress macAddress = pd.getMacAddress();
        viewHolder.bleMacAddress.setText(macAddress.toString());
        // The address is kept in the holder so that onClick can act on the device currently bound
        // to this row.
        viewHolder.macAddress = macAddress;

        final boolean isRemoved = pd.isOutOfRange();
        boolean keyTimedOut = hasKeyTimedOut(pd);

        // A device counts as available only if it is in range and was observed within the timeout.
        // For example, an in-range device last seen 31 s ago is drawn as unavailable.
        boolean pdAvailable = !isRemoved && !keyTimedOut;

        // This chooses one of four row styles. Selected rows get the trash action and unselected
        // rows get the plus action. Available rows get the key icon and a visible signal, while
        // unavailable rows get the empty icon in gray.
        if (blePdSelectionRepository.containsSelected(macAddress)) {
            if (pdAvailable) {
                setRowSelectedAvailable(viewHolder);
            } else {
                setRowSelectedNotAvailable(viewHolder);
            }
        } else {
            if (pdAvailable) {
                setRowUnselectedAvailable(viewHolder);
            } else {
                setRowUnselectedNotAvailable(viewHolder);
            }
        }

        // This runs last, so it overrides the visibility set by the row-style methods. The
        // visibility now depends only on isOutOfRange, which means a timed-out device that is
        // still in range ends with a visible gray signal.
        setRssiValue(viewHolder, pd);
    }

    private void setRowSelectedAvailable(ViewHolder viewHolder) {
        setDeviceIconPdWithKey(viewHolder);
        setActionIconTrash(viewHolder);
        setColorsForAvailableSelectedRow(viewHolder);
        viewHolder.rssiIcon.setVisibility(View.VISIBLE);
    }

    private void setRowSelectedNotAvailable(ViewHolder viewHolder) {
        setDeviceIconPdWithoutKey(viewHolder);
        setActionIconTrash(viewHolder);
        viewHolder.rssiIcon.setVisibility(View.INVISIBLE);
        setColorsForUnavailableRow(viewHolder);
    }

    private void setRowUnselectedAvailable(ViewHolder viewHolder) {
        setDeviceIconPdWithKey(viewHolder);
        setActionIconPlus(viewHolder);
        viewHolder.rssiIcon.setVisibility(View.VISIBLE);
        setColorsForAvailableUnselectedRow(viewHolder);
    }

    private void setRowUnselectedNotAvailable(ViewHolder viewHolder) {
        setDeviceIconPdWithoutKey(viewHolder);
        setActionIconPlus(viewHolder);
        viewHolder.rssiIcon.setVisibility(View.INVISIBLE);
        setColorsForUnavailableRow(viewHolder);
    }

    private static void setDeviceIconPdWithKey(ViewHolder viewHolder) {
        viewHolder.deviceIcon.setText(R.string.icon_pd_key);
    }

    private static void setDeviceIconPdWithoutKey(ViewHolder viewHolder) {
        viewHolder.deviceIcon.setText(R.string.icon_pd_empty);
    }

    private static void setActionIconPlus(ViewHolder viewHolder) {
        viewHolder.buttonIcon.setText(R.string.icon_plus);
    }

    private static void setActionIconTrash(ViewHolder viewHolder) {
        viewHolder.buttonIcon.setText(R.string.icon_trash);
    }

    /**
     * Selected rows use the "selected" composite drawables, with alpha taken from the no_opacity
     * integer resource.
     */
    private void setColorsForAvailableSelectedRow(ViewHolder viewHolder) {
        viewHolder.rssiIcon.setTextColor(getColor(R.color.white));
        viewHolder.deviceName.setTextColor(getColor(R.color.white));
        viewHolder.deviceIcon.setTextColor(getColor(R.color.white));
        viewHolder.bleMacAddress.setTextColor(getColor(R.color.white));

        int alpha = getResources().getInteger(R.integer.no_opacity);
        setLeftAndRightDrawableOpacity(viewHolder, alpha);
    }

    private void setColorsForAvailableUnselectedRow(ViewHolder viewHolder) {
        int darkGreen = getColor(R.color.assa_abloy_green_dark);
        viewHolder.rssiIcon.setTextColor(darkGreen);

        viewHolder.deviceName.setTextColor(getColor(R.color.assa_abloy_blue));
        viewHolder.deviceIcon.setTextColor(getColor(R.color.assa_abloy_blue));
        viewHolder.bleMacAddress.setTextColor(getColor(R.color.text_secondary));

        // Each state method sets both button backgrounds again, so a recycled row never keeps the
        // drawables from its previous state.
        viewHolder.buttonContainerLeft.setBackground(getDrawable(R.drawable.btn_composite_start_enabled));
        viewHolder.buttonContainerRight.setBackground(getDrawable(R.drawable.btn_composite_end_enabled));
    }

    /**
     * Shared by both unavailable states, so selected and unselected unavailable rows differ only
     * in their icon glyphs.
     */
    private void setColorsForUnavailableRow(ViewHolder viewHolder) {
        int gray = getColor(R.color.gray);
        viewHolder.rssiIcon.setTextColor(gray);
        viewHolder.deviceName.setTextColor(gray);
        viewHolder.deviceIcon.setTextColor(gray);
        viewHolder.bleMacAddress.setTextColor(gray);

        viewHolder.buttonContainerLeft.setBackground(getDrawable(R.drawable.btn_composite_start_disabled));
        viewHolder.buttonContainerRight.setBackground(getDrawable(R.drawable.btn_composite_end_disabled));
    }

    private void setLeftAndRightDrawableOpacity(ViewHolder viewHolder, int alpha) {
        Drawable drawableRightButton = getDrawable(R.drawable.btn_composite_end_selected);
        drawableRightButton.setAlpha(alpha);
        viewHolder.buttonContainerRight.setBackground(drawableRightButton);
        Drawable drawableLeftButton = getDrawable(R.drawable.btn_composite_start_selected);
        drawableLeftButton.setAlpha(alpha);
        viewHolder.buttonContainerLeft.setBackground(drawableLeftButton);
    }

    private void setRssiValue(ViewHolder viewHolder, BlePd pd) {
        if (pd.isOutOfRange()) {
            viewHolder.rssiIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.rssiIcon.setVisibility(View.VISIBLE);
        }

        Integer signalLevel = pd.getSignalLevel();

        setSignalLevel(viewHolder, signalLevel);
    }

    private static void setSignalLevel(ViewHolder viewHolder, Integer signalLevel) {
        // Switching on an Integer unboxes it, so signalLevel must not be null. Levels 1 to 5 map
        // to glyphs; any other value, such as 0 or 6, clears the text.
        switch (signalLevel) {
            case 1:
                viewHolder.rssiIcon.setText(R.string.icon_signal_1);
                break;
            case 2:
                viewHolder.rssiIcon.setText(R.string.icon_signal_2);
                break;
            case 3:
                viewHolder.rssiIcon.setText(R.string.icon_signal_3);
                break;
            case 4:
                viewHolder.rssiIcon.setText(R.string.icon_signal_4);
                break;
            case 5:
                viewHolder.rssiIcon.setText(R.string.icon_signal_5);
                break;
            default:
                viewHolder.rssiIcon.setText("");
        }
    }

    private static boolean hasKeyTimedOut(final AbstractKeyContainer keyContainer) {
        // For example, with now at 100000 and last observed at 65000, the gap is 35000, which is
        // more than 30000, so the device has timed out. A gap of exactly 30000 has not timed out.
        return TimeUtil.currentTimeMillis() - keyContainer.getLastObserved() > OBSERVED_TIMEOUT_MILLIS;
    }

    /**
     * Resource helpers resolve against the context passed to the constructor.
     */
    private int getColor(int resId) {
        return ContextCompat.getColor(context, resId);
    }

    private Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    private String getQuantityString(int id, int quantity) {
        return getResources().getQuantityString(id, quantity);
    }

    private String getString(int id) {
        return getResources().getString(id);
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Caches the row's subviews together with the MAC address of the device last bound to the row.
     */
    static class ViewHolder {
        TextView bleMacAddress;

        MacAddress macAddress;
        TextView rssiIcon;
        TextView rssiIconBackground;

        View buttonContainerParent;
        View buttonContainerLeft;

        View buttonContainerRight;
        TextView buttonIcon;

        TextView deviceIcon;

        TextView deviceName;
    }

    /**
     * Holds the reference to a section header's label view.
     */
    private static class HeaderViewHolder {
        private final TextView header;

        public HeaderViewHolder(TextView header) {
            this.header = header;
        }
    }
}
