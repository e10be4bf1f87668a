/*
 * Lets a developer switch the directory-service URL between the production and reference values
 * held by the DirectoryServiceConfig singleton. Clicking either checkbox sets the current URL and
 * marks a logout as pending. When the fragment pauses, that pending logout is sent once as a
 * LogoutRequest on the event bus. The close button only finishes the host activity.
 */
package com.assaabloy.stg.cliq.go.android.main.dev;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.directoryservice.DirectoryServiceConfig;
import com.assaabloy.stg.cliq.go.android.session.LogoutRequest;

/**
 * Developer options fragment.
 */
public class DeveloperOptionsFragment extends Fragment implements View.OnClickListener {

    /**
     * The Constant TAG.
     */
    static final String TAG = "DeveloperOptionsFragment";

    private CheckBox dcsProd;

    private CheckBox dcsRef;

    private Button closeButton;

    /**
     * Set by every checkbox click, even on the box already checked; onPause consumes and clears
     * it.
     */
    private boolean needsLogout;

    private String dcsProdUrl;

    private String dcsRefUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_developer_options, container, false);

        dcsProd = (CheckBox) rootView.findViewById(R.id.fragment_developer_options_dcs_prod);
        dcsRef = (CheckBox) rootView.findViewById(R.id.fragment_developer_options_dcs_ref);
        closeButton = (Button) rootView.findViewById(android.R.id.closeButton);

        DirectoryServiceConfig directoryServiceConfig = getDirectoryServiceConfig();

        dcsProdUrl = directoryServiceConfig.getProductionUrl();
        dcsRefUrl = directoryServiceConfig.getReferenceUrl();

        // The reference box is checked whenever the current URL is not the production one,
        // including when it matches neither URL.
        boolean dcsProdSelected = getDirectoryServiceConfig().isCurrentUrl(dcsProdUrl);

        dcsProd.setChecked(dcsProdSelected);
        dcsRef.setChecked(!dcsProdSelected);

        dcsProd.setOnClickListener(this);
        dcsRef.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onPause() {
        // The flag is cleared before posting, so a later pause without a new click posts no
        // further LogoutRequest.
        if (needsLogout) {
            needsLogout = false;
            EventBusProvider.post(new LogoutRequest());
        }
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View view) {
        // A CheckBox toggles itself on click, so both boxes are set explicitly to keep exactly one
        // checked; clicking the checked box therefore leaves it checked.
        if (view == dcsProd) {
            dcsProd.setChecked(true);
            dcsRef.setChecked(false);

            getDirectoryServiceConfig().setCurrentUrl(dcsProdUrl);
            needsLogout = true;
        } else if (view == dcsRef) {
            dcsProd.setChecked(false);
            dcsRef.setChecked(true);

            getDirectoryServiceConfig().setCurrentUrl(dcsRefUrl);
            needsLogout = true;
        } else if (view == closeButton) {
            getActivity().finish();
        }
    }

    /**
     * Fetches the singleton on each call; onCreateView uses it twice and each checkbox click once
     * more.
     */
    DirectoryServiceConfig getDirectoryServiceConfig() {
        return DirectoryServiceConfig.getInstance();
    }

    /**
     * Only intended for testing.  Using this method from production code is not recommended.
     */
    static final class CallFromTestsOnly {

        /**
         * The private constructor keeps this holder of static accessors from being instantiated.
         */
        private CallFromTestsOnly() {
            super();
        }

        /**
         * Returns the field directly, which stays null until onCreateView has run for that
         * fragment.
         */
        static CheckBox getDcsProd(final DeveloperOptionsFragment developerOptionsFragment) {
            return developerOptionsFragment.dcsProd;
        }

        static CheckBox getDcsRef(final DeveloperOptionsFragment developerOptionsFragment) {
            return developerOptionsFragment.dcsRef;
        }

        static Button getCloseButton(final DeveloperOptionsFragment developerOptionsFragment) {
            return developerOptionsFragment.closeButton;
        }
    }
}
