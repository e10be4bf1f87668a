/*
 * Shows the authorization systems in a borderless, transparent dialog with no title. Tapping one
 * shows a progress dialog and posts LoginSelectSystem on the event bus with that system and the
 * last valid activation date. showWithDefaultTag stores both inputs in the fragment arguments, so
 * they survive re-creation, and findDialogWithDefaultTag finds the shown instance by the same TAG.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.login.messages.LoginSelectSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LoginLocksmithDialogFragment extends DialogFragment {

    public static final String TAG = "LoginLocksmithDialogFragment";
    private static final String ARGS_AUTHORIZATION_SYSTEM_DTOS = "ARGS_AUTHORIZATION_SYSTEM_DTOS";
    private static final String ARGS_LAST_VALID_DATE_MILLIS = "LoginLocksmithDialogFragment.ARGS_LAST_VALID_DATE_MILLIS";

    /**
     * Returns null when no fragment with TAG is present in this manager.
     */
    public static LoginLocksmithDialogFragment findDialogWithDefaultTag(FragmentManager fragmentManager) {
        return (LoginLocksmithDialogFragment) fragmentManager.findFragmentByTag(TAG);
    }

    public static void showWithDefaultTag(Date lastValidActivationDate, List<AuthorizationSystemDto> authorizationSystemDtos, FragmentManager fragmentManager) {
        LoginLocksmithDialogFragment dialogFragment = new LoginLocksmithDialogFragment();
        Bundle args = new Bundle();

        // Copying into an ArrayList gives the Bundle a Serializable list whatever list type the
        // caller passed; the date must not be null and is stored as epoch millis.
        args.putSerializable(ARGS_AUTHORIZATION_SYSTEM_DTOS, new ArrayList<>(authorizationSystemDtos));
        args.putLong(ARGS_LAST_VALID_DATE_MILLIS, lastValidActivationDate.getTime());
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = View.inflate(getActivity(), R.layout.login_locksmith_dialog, null);
        TransparentDialog dialog = new TransparentDialog(getActivity());

        final LoginLocksmithSystemAdapter loginLocksmithSystemAdapter = new LoginLocksmithSystemAdapter(
                getActivity(),
                R.layout.login_locksmith_row_item,
                getAuthorizationSystems());

        final ListView listView = (ListView) layout.findViewById(R.id.locksmit_listview);
        listView.setAdapter(loginLocksmithSystemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The progress dialog goes on the parent manager, and this dialog is not dismissed
                // here; whoever handles LoginSelectSystem must close both.
                ProgressDialogFragment.showWithDefaultTag(getParentFragmentManager());
                EventBusProvider.post(new LoginSelectSystem(loginLocksmithSystemAdapter.getItem(position), getLastValidActivationDate()));
            }
        });

        dialog.addContentView(layout, getNormalLayoutParams());

        setCancelable(true);
        return dialog;
    }

    private List<AuthorizationSystemDto> getAuthorizationSystems() {
        @SuppressWarnings("unchecked")
        List<AuthorizationSystemDto> authorizationSystemDtos = (List<AuthorizationSystemDto>) getArguments().getSerializable(ARGS_AUTHORIZATION_SYSTEM_DTOS);
        // Missing arguments give an empty list, so the dialog opens with no rows and does not
        // fail.
        if (authorizationSystemDtos == null) {
            authorizationSystemDtos = Collections.emptyList();
        }
        return authorizationSystemDtos;
    }

    private Date getLastValidActivationDate() {
        // If the millis argument is missing, Bundle.getLong returns 0, which gives the epoch date.
        return new Date(getArguments().getLong(ARGS_LAST_VALID_DATE_MILLIS));
    }

    private ViewGroup.LayoutParams getNormalLayoutParams() {
        // The content fills the dialog's width and takes only the height it needs.
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static class TransparentDialog extends Dialog {

        TransparentDialog(Context context) {
            super(context);
            // requestWindowFeature must run before any content is added, and it does, because
            // addContentView is called only after construction.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        }

        /**
         * Being final, getWindow cannot be overridden, so the constructor's call always runs this
         * delegating version.
         */
        @Override
        public final Window getWindow() {
            return super.getWindow();
        }
    }
}
