/*
 * Lists every certificate that CertificateHandler holds. Tapping a row returns that entry to the
 * hosting activity under EXTRA_CERTIFICATE and finishes it. The Edit and Done menu items toggle
 * the adapter's delete buttons. A delete click opens CertificateRemoveDialogFragment with this
 * fragment as target, and the confirmation comes back through onActivityResult, which deletes the
 * key-store entry and removes the row. The add button finishes the activity and starts enrollment.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;
import com.assaabloy.stg.cliq.go.android.main.enrollment.main.EnrollmentActivity;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class CertificateListFragment extends ListFragment
        implements AdapterView.OnItemClickListener, CertificateListAdapter.CertificateDeleteListener {

    public static final String TAG = CertificateListFragment.class.getSimpleName();

    public static final String EXTRA_CERTIFICATE = "CertificateListFragment.EXTRA_CERTIFICATE";
    static final int REQUEST_CODE_CERTIFICATE_REMOVAL = 100;

    private final Logger logger = new Logger(this, TAG);

    private Menu menu;

    private CertificateHandler certificateHandler;

    /**
     * Fragments need a public no-argument constructor for re-creation, which is why the lint check
     * is suppressed; this private one is reached only through that constructor and through
     * CallFromTestsOnly.
     */
    @SuppressLint("ValidFragment")
    private CertificateListFragment(CertificateHandler certificateHandler) {
        this.certificateHandler = certificateHandler;
    }

    public CertificateListFragment() {
        this(CertificateHandler.INSTANCE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug(String.format(Locale.ROOT, "onActivityResult(requestCode=[%d], resultCode=[%d], data=[%s])", requestCode, resultCode, data));

        if (requestCode == REQUEST_CODE_CERTIFICATE_REMOVAL) {
            // The remove dialog calls back only on confirmation, with RESULT_OK; cancelling it
            // just dismisses, so nothing reaches this point then.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Validate.isTrue throws IllegalArgumentException when the extra is missing.
                Validate.isTrue(data.hasExtra(CertificateRemoveDialogFragment.EXTRA_CERTIFICATE));
                CertificateEntry item = data.getParcelableExtra(CertificateRemoveDialogFragment.EXTRA_CERTIFICATE);

                logger.info(String.format("Removing certificate: %s", item));
                // The key-store entry is deleted first. The adapter then removes the row by
                // equals, because the parcelled item is a different object from the one in the
                // list.
                certificateHandler.deleteCertificate(item.getKeyStoreAlias());
                CertificateListAdapter listAdapter = getListAdapter();
                listAdapter.remove(item);
            } else {
                logger.debug(String.format(Locale.ROOT, "Result is ignored... Data: %s. Result code: %d", data, resultCode));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater));
        inflater.inflate(R.menu.certificate_list_activity_actions, menu);
        // The menu is kept so the Edit and Done items can swap visibility later;
        // onOptionsItemSelected depends on this method having run first.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item));

        boolean handled = true;

        CertificateListAdapter listAdapter = getListAdapter();

        if (item.getItemId() == R.id.action_edit) {

            // Only one of Edit and Done is visible at a time, and the one showing matches the
            // adapter's edit mode.
            item.setVisible(false);
            menu.findItem(R.id.action_done).setVisible(true);
            listAdapter.showActions();

        } else if (item.getItemId() == R.id.action_done) {

            item.setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
            listAdapter.hideActions();

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));

        View rootView = inflater.inflate(R.layout.fragment_certificate_list, container, false);

        Button addButton = (Button) rootView.findViewById(R.id.fragment_certificates_add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is finished before the enrollment screen starts, so the list is not
                // left on the back stack; it still serves as the Context for the intent.
                getActivity().finish();
                Intent intent = new Intent(getActivity(), EnrollmentActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState));

        ListView listView = getListView();
        // Single choice mode lets only one row be checked at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        // Entries are built in the map's iteration order, and no sort is applied here.
        Map<String, X509Certificate> certificateMap = certificateHandler.getAllCertificates();
        List<CertificateEntry> entries = new ArrayList<>(certificateMap.size());
        for (Map.Entry<String, X509Certificate> entry : certificateMap.entrySet()) {
            entries.add(new CertificateEntry(entry.getKey(), entry.getValue()));
        }

        ListAdapter adapter = new CertificateListAdapter(
                getActivity(), android.R.layout.activity_list_item, this, entries);
        setListAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logger.debug(String.format(Locale.ROOT, "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])", parent, view, position, id));

        CertificateListAdapter listAdapter = getListAdapter();
        CertificateEntry certificateEntry = listAdapter.getItem(position);

        logger.info(String.format("User has selected a certificate: %s", certificateEntry));

        Intent result = new Intent();
        // The entry travels as a Parcelable extra, rebuilt through CertificateEntry.CREATOR on the
        // receiving side.
        result.putExtra(EXTRA_CERTIFICATE, certificateEntry);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public CertificateListAdapter getListAdapter() {
        return (CertificateListAdapter) super.getListAdapter();
    }

    @Override
    public void onDeleteEntry(CertificateEntry item) {
        logger.debug(String.format(Locale.ROOT, "onDeleteEntry(item=[%s])", item));
        CertificateRemoveDialogFragment dialogFragment = new CertificateRemoveDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(CertificateRemoveDialogFragment.ARG_CERTIFICATE_ENTRY, item);
        dialogFragment.setArguments(args);
        // The target fragment and request code are how the dialog's confirm routes its result back
        // to onActivityResult.
        dialogFragment.setTargetFragment(this, REQUEST_CODE_CERTIFICATE_REMOVAL);
        dialogFragment.show(getFragmentManager(), CertificateRemoveDialogFragment.TAG);
    }

    /**
     * Gives tests the private constructor, so they can supply their own CertificateHandler instead
     * of the shared INSTANCE.
     */
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {

        }

        static CertificateListFragment newInstance(CertificateHandler certificateHandler) {
            return new CertificateListFragment(certificateHandler);
        }
    }
}
