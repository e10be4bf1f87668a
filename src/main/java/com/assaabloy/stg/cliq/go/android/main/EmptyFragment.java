/*
 * Fragment that shows only one layout. newInstance puts the layout resource id into its arguments,
 * and onCreateView inflates that layout.
 */
package com.assaabloy.stg.cliq.go.android.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Minimal Fragment that just inflates the supplied layout resource ID.
 */
public class EmptyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs the arguments set by newInstance. attachToRoot is false because the fragment
        // manager adds the returned view to the container itself.
        return inflater.inflate(this.getArguments().getInt(EXTRA_LAYOUT_RESOURCE_ID), container, false);
    }

    private static final String EXTRA_LAYOUT_RESOURCE_ID = "EXTRA_LAYOUT_RESOURCE_ID";

    public static Fragment newInstance(int layoutResourceId) {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_LAYOUT_RESOURCE_ID, layoutResourceId);
        final EmptyFragment fragment = new EmptyFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
