/*
 * Shows BLE devices in a sticky-header list and keeps it in step with event bus messages while the
 * fragment is resumed. Each resume clears the list, sets awaitingRepositoriesReload and posts
 * RequestRepositoriesReload. The RepositoriesReloaded reply clears the flag and adds items; key
 * status updates add items only once that flag is clear. Select and removal successes just redraw
 * rows, and Bluetooth on/off events switch the progress text and spinner. A warning view is shown
 * while coarse location permission is missing; tapping it asks the PermissionManager to request
 * that permission.
 */
package com.assaabloy.stg.cliq.go.android.main.devicefinder;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RepositoriesReloaded;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RequestPdRemovalSucceeded;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.RequestRepositoriesReload;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelectSucceeded;
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothDisabled;
import com.assaabloy.stg.cliq.go.android.main.messages.SystemBluetoothEnabled;
import com.assaabloy.stg.cliq.go.android.permission.PermissionManager;
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionAccessCoarseLocationResponse;

import org.apache.commons.lang3.Validate;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The Class BleFindFragment.
 */
public class BleFindFragment extends Fragment {
    /**
     * Use this constant in replace and find calls on the FragmentManager.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String TAG = "BleFindFragment";

    private final Logger logger = new Logger(this, "BleFindFragment");
    private TextView progressInformation;
    private ProgressBar progressBar;
    /**
     * Read once in onCreate; it is null when BluetoothManager.getAdapter returns null, and
     * onCreateView treats that like Bluetooth being off.
     */
    private BluetoothAdapter bluetoothAdapter;
    private LeDeviceListAdapter leDeviceListAdapter;
    private View permissionWarning;
    /**
     * True from each reload request until RepositoriesReloaded arrives; while true,
     * CliqKeyStatusUpdated adds nothing to the list.
     */
    private boolean awaitingRepositoriesReload;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Needs getActivity, so it runs here after attachment; getBluetoothAdapter throws if the
        // system returns no BluetoothManager.
        bluetoothAdapter = getBluetoothAdapter();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_add_ble_pds, container, false);
        permissionWarning = rootView.findViewById(R.id.fragment_add_ble_pds_permission_warning);
        permissionWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PermissionManager.getInstance().requestPermissionAccessCoarseLocation(getActivity());
            }
        });

        progressInformation = (TextView) rootView.findViewById(R.id.progress_information_textview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // Only the initial state is decided here; later changes arrive as SystemBluetoothEnabled
        // and SystemBluetoothDisabled events.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            showScanning();
        } else {
            showBluetoothDisabled();
        }

        // Must exist before onResume, which clears this adapter in requestRepositoriesReload.
        leDeviceListAdapter = new LeDeviceListAdapter(getActivity());
        StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(leDeviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> parent, final View view, final int position, final long id
            ) {
                // Row clicks are handed to the adapter with the row view, not the position or id.
                leDeviceListAdapter.onClick(view);
            }
        });

        Button closeButton = (Button) rootView.findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the subscriber methods below run only while the
        // fragment is resumed.
        EventBusProvider.registerIfNotRegistered(this);
        // Registering first lets the RepositoriesReloaded reply reach this fragment even when it
        // is posted straight away.
        requestRepositoriesReload();

        PermissionManager permissionManager = PermissionManager.getInstance();
        // Checked on every resume because the permission can be granted or revoked while the
        // fragment is paused.
        boolean hasLocationPermission = permissionManager.hasPermissionAccessCoarseLocation(getActivity());
        permissionWarning.setVisibility(hasLocationPermission ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PermissionAccessCoarseLocationResponse event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Updates the warning right away instead of waiting for the next resume.
        permissionWarning.setVisibility(event.isGranted() ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final CliqKeyStatusUpdated event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));
        refreshBleDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final RepositoriesReloaded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Must be cleared before refreshing; otherwise refreshBleDeviceList would skip adding
        // items.
        awaitingRepositoriesReload = false;
        refreshBleDeviceList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final RequestBlePdSelectSucceeded event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));
        // The set of rows is unchanged; this only redraws the rows already present.
        leDeviceListAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final RequestPdRemovalSucceeded event) {
        logger.verbose(String.format("onEvent(event=[%s])", event));
        leDeviceListAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final SystemBluetoothEnabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        showScanning();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final SystemBluetoothDisabled event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        showBluetoothDisabled();
    }

    BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = getBluetoothManager();
        // Validate.notNull throws NullPointerException when the service is missing; getAdapter can
        // still return null.
        Validate.notNull(bluetoothManager);
        return bluetoothManager.getAdapter();
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private void requestRepositoriesReload() {
        // Clearing first keeps the list empty until the reload reply arrives.
        leDeviceListAdapter.clear();
        awaitingRepositoriesReload = true;
        EventBusProvider.post(new RequestRepositoriesReload());
    }

    private void showBluetoothDisabled() {
        progressInformation.setText(getString(R.string.com_ble_error_powered_off));
        progressBar.setVisibility(View.GONE);
    }

    private void showScanning() {
        progressInformation.setText(R.string.generic_scanning);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void refreshBleDeviceList() {
        // Example: after a resume the flag is true, so a CliqKeyStatusUpdated adds nothing; once
        // RepositoriesReloaded sets it false, addNewItems runs.
        if (!awaitingRepositoriesReload) {
            leDeviceListAdapter.addNewItems();
        }
    }
}
