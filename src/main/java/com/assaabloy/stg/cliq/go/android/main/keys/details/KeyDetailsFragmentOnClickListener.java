/*
 * Routes clicks on the key details screen's header views to the matching action: the name dialog,
 * unblocking, or activities for schedule, cylinder access and validity. While the fragment's icon
 * and status handler reports the key as updating, every click is ignored. Each action reads the
 * key anew from the repository by the uuid in the fragment's arguments, so it sees the stored
 * state at click time. Activities that return results are started from the fragment with request
 * codes 10000, 10100 and 10200, so their results come back to the fragment.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.assaabloy.stg.cliq.android.common.util.CollectionUtil;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.keys.access.KeyEditCylinderAccessActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.main.KeyDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.UnblockKeyActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.validity.KeyValidityActivity;
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;

class KeyDetailsFragmentOnClickListener implements View.OnClickListener {

    private final KeyDetailsFragment fragment;
    private final Repository<KeyDto> keyRepository;

    KeyDetailsFragmentOnClickListener(KeyDetailsFragment fragment) {
        this.fragment = fragment;
        // Created once per listener and queried again on each click.
        this.keyRepository = KeyRepositoryFactory.create();
    }

    @Override
    public void onClick(View v) {
        // Clicks made during an update are dropped with no message to the user.
        if (!fragment.getKeyIconAndStatusHandler().isKeyUpdating()) {
            switch (v.getId()) {
                case R.id.fragment_key_details_header_name_container:
                    showKeyNameChangeDialog();
                    break;
                case R.id.fragment_key_details_header_primary_action_button:
                    tryPerformPrimaryAction();
                    break;
                case R.id.fragment_key_details_header_schedule_container:
                    editSchedule();
                    break;
                case R.id.fragment_key_details_header_access_container:
                    editAuthorizations();
                    break;
                case R.id.fragment_key_details_validity_container:
                    editValidity();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In-stock keys open the name dialog, blocked keys go to unblocking, and any other state
     * throws UnsupportedOperationException with the key in its message.
     */
    private void tryPerformPrimaryAction() {
        KeyDto keyDto = getKeyDto();
        if (keyDto.isInStock()) {
            showKeyNameChangeDialog();
        } else if (keyDto.isBlocked()) {
            tryToUnblockKey();
        } else {
            throw new UnsupportedOperationException(String.format(
                    "Undefined primary action for key: %s",
                    keyDto));
        }
    }

    private void showKeyNameChangeDialog() {
        KeyEditNameDialogFragment dialog = getNewKeyEditNameDialogFragment();
        dialog.setListener(new KeyNameChangeListener(fragment));

        Bundle arguments = new Bundle();
        KeyDto key = getKeyDto();
        // A handed-out key only edits its name. Otherwise the dialog runs as a hand-out: an
        // in-stock key prefills its current name, and any other key starts from an empty name.
        if (key.isHandedOut()) {
            arguments.putString("ARG_KEY_NAME", key.getName());
        } else {
            arguments.putString("ARG_KEY_NAME", key.isInStock() ? key.getName() : "");
            arguments.putBoolean("ARG_IS_HANDOUT", true);
        }
        dialog.setArguments(arguments);
        // DismissEditNameDialogSuccessCallback looks up this tag to close the dialog.
        dialog.show(fragment.getFragmentManager(), "KeyEditNameDialogFragment");
    }

    /**
     * Starts UnblockKeyActivity with the key uuid; no result is requested.
     */
    private void keySetAsUnblocked() {
        Intent intent = new Intent(fragment.getActivity(), UnblockKeyActivity.class);
        intent.putExtra("UnblockKeyActivity.ARG_KEY_TO_UNBLOCK", getKeyUuid());
        fragment.startActivity(intent);
    }

    /**
     * Package-private and overridable, so a subclass can supply a different dialog instance.
     */
    KeyEditNameDialogFragment getNewKeyEditNameDialogFragment() {
        return new KeyEditNameDialogFragment();
    }

    private void editValidity() {
        Intent intent = new Intent(fragment.getActivity(), KeyValidityActivity.class);
        Bundle arguments = new Bundle();
        arguments.putString("KeyValidityActivity.ARG_UUID_INDEX", getKeyUuid());
        intent.putExtras(arguments);
        // Request code 10100 marks validity results when they return to the fragment.
        fragment.startActivityForResult(intent, 10100);
    }

    private void editAuthorizations() {
        Intent intent = new Intent(fragment.getActivity(), KeyEditCylinderAccessActivity.class);
        intent.putExtra("KeyEditCylinderAccessActivity.ARG_KEY_UUID", getKeyUuid());
        // Cylinders the key currently has or is about to gain start checked; the list is made
        // serializable so it can travel as an intent extra.
        intent.putExtra("KeyEditCylinderAccessActivity.ARG_CHECKED_CYLINDER_UUIDS",
                CollectionUtil.toSerializableList(KeyUtil.getCurrentAndAddedCylinderUuids(getKeyDto())));
        fragment.startActivityForResult(intent, 10000);
    }

    private void tryToUnblockKey() {
        // Unblocking is refused with a short toast while any affected cylinder is locked for
        // programming.
        if (new AffectedCylindersCalculator().hasAnyAffectedCylinderLockedForProgrammingForUnblocking(getKeyDto())) {
            Toast.makeText(fragment.getActivity(), ContextProvider.getString(R.string.block_key_unblock_error_need_to_finish_tasks), Toast.LENGTH_SHORT).show();
        } else {
            keySetAsUnblocked();
        }
    }

    private void editSchedule() {
        Intent intent = new Intent(fragment.getActivity(), ScheduleActivity.class);
        Bundle arguments = new Bundle();
        arguments.putString("ScheduleActivity.ARG_UUID", getKeyUuid());
        intent.putExtras(arguments);
        fragment.startActivityForResult(intent, 10200);
    }

    private KeyDto getKeyDto(){
        // Nothing is cached, so each call fetches the key from the repository again.
        return keyRepository.get(getKeyUuid());
    }

    private String getKeyUuid(){
        // Requires the fragment's arguments to hold ARG_UUID; the uuid is read from them on every
        // use.
        return fragment.getArguments().getString(KeyDetailsActivity.ARG_UUID);
    }
}
