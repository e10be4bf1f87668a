/*
 * Opens the certificate list from the login screen's account field and checks picking, deleting
 * and adding accounts. Robolectric does not wire activities together, so the helpers move each
 * screen through its lifecycle by hand. The login controller is paused and stopped when the list
 * opens, and the list's result is handed back before restarting it. Rows are read by laying out
 * the RecyclerView at a fixed size and reading each child's name view. Deletes go through a
 * confirm dialog, including after the list is recreated as on a turn, and are checked in
 * CertificateHandler's map.
 */
package com.assaabloy.stg.cliq.go.android.main.login.certificate;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.click;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.follow;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.idle;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.idleUntil;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.launchController;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.storeCertificate;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.activation.ActivationActivity;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The account (certificate) list from the login screen's account field: pick an account, delete one
 * after the confirm dialog, "+" starts activation.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateListTest {

    @Test
    public void pickDeleteAndAdd() throws Exception {
        // Both certificates get a 365-day validity, so neither is ended and the login screen opens
        // in its login form.
        storeCertificate("42:STANDINA", "alice", "CN=Alice Example,OU=STANDINA,O=42", 365);
        storeCertificate("42:STANDINB", "bob", "CN=Bob Reseller,O=42", 365);
        final ActivityController<? extends Activity> loginController = launchController();
        final Activity login = loginController.get();

        // Pick Bob's account: the login screen shows it.
        Activity list = openList(loginController);
        // Rows keep the stored order. One is labelled by its alias and the other by the common
        // name in its subject, as the expected names show.
        assertEquals(List.of("42:STANDINA", "Bob Reseller"), rowNames(list));
        row(list, "Bob Reseller").performClick();
        // The click sets the result and finishes the list, but that is only seen after the pending
        // main-thread work has run.
        idle();
        assertTrue(list.isFinishing());
        // Without returning the result, the login screen would never learn the choice and would
        // keep the first account.
        returnResult(loginController, list);
        assertEquals("Bob Reseller", text(login, R.id.editText_loginFragment_loginAccount));

        // Edit, delete Alice's account after confirming; the row and the certificate are gone.
        list = openList(loginController);
        // Delete buttons are only visible in edit mode, so the edit menu item is pressed before
        // the row's button is looked up.
        shadowOf(list).clickMenuItem(R.id.action_edit);
        idle();
        final View delete = row(list, "42:STANDINA").findViewById(R.id.button_listItemCertificate_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        idle();
        // The confirm dialog is a DialogFragment found by its tag. Its message text shows it is
        // the delete warning and not some other dialog.
        final DialogFragment confirm = (DialogFragment) ((FragmentActivity) list).getSupportFragmentManager()
                .findFragmentByTag(CertificateRemoveDialogFragment.TAG);
        assertEquals(list.getString(R.string.activation_delete_warning),
                ((TextView) confirm.requireDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lambda needs an effectively final reference, and list is reassigned, so it gets its
        // own copy.
        final Activity shown = list;
        // The row count drops only after the delete has finished, so idling once may not be
        // enough; this waits for exactly one row.
        idleUntil(() -> rowNames(shown).size() == 1);
        assertEquals(List.of("Bob Reseller"), rowNames(list));
        // The certificate store must lose the entry too, keyed as alias#name; a row gone from the
        // list alone would not pass.
        assertFalse(CertificateHandler.INSTANCE.getAllCertificates().containsKey("42:STANDINA#alice"));

        // Done, then "+" starts activation.
        shadowOf(list).clickMenuItem(R.id.action_done);
        idle();
        // Done leaves edit mode first; the add button then finishes the list and starts
        // activation.
        click(list, R.id.floatingActionButton_fragmentCertificates_addButton);
        assertTrue(list.isFinishing());
        follow(list, ActivationActivity.class);
    }

    /** A delete confirmed in the dialog after the phone was turned still deletes that account. */
    @Test
    public void deleteConfirmedAfterTurnDeletes() throws Exception {
        storeCertificate("42:STANDINA", "alice", "CN=Alice Example,OU=STANDINA,O=42", 365);
        storeCertificate("42:STANDINB", "bob", "CN=Bob Reseller,O=42", 365);
        final ActivityController<? extends Activity> loginController = launchController();
        // The account field click on the login screen is what starts CertificateListActivity,
        // whose controller is followed so it can be recreated.
        click(loginController.get(), R.id.editText_loginFragment_loginAccount);
        final ActivityController<CertificateListActivity> listController =
                follow(loginController.get(), CertificateListActivity.class);
        shadowOf(listController.get()).clickMenuItem(R.id.action_edit);
        idle();
        row(listController.get(), "42:STANDINA").findViewById(R.id.button_listItemCertificate_delete).performClick();
        idle();
        // Recreate destroys and rebuilds the list as a configuration change would. The confirm
        // fragment must therefore be fetched from the new activity's fragment manager.
        listController.recreate();
        idle();
        final DialogFragment confirm = (DialogFragment) listController.get().getSupportFragmentManager()
                .findFragmentByTag(CertificateRemoveDialogFragment.TAG);
        ((AlertDialog) confirm.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deleted entry is gone only once the delete has run, so this idles until the key is
        // missing rather than for a fixed step.
        idleUntil(() -> !CertificateHandler.INSTANCE.getAllCertificates().containsKey("42:STANDINA#alice"));
        assertFalse(CertificateHandler.INSTANCE.getAllCertificates().containsKey("42:STANDINA#alice"));
    }

    @Test
    public void accountNameWithCommaShowsWhole() throws Exception {
        // The doubled backslash in Java leaves an escaped comma in the subject. The row must show
        // the whole name with the comma kept and unescaped, not just the part before it.
        storeCertificate("42:STANDINB", "bob", "CN=Reseller\\, Bob,O=42", 365);
        assertEquals(List.of("Reseller, Bob"), rowNames(openList(launchController())));
    }

    /** Taps the account field; the list comes over the login screen, which stops. */
    private static Activity openList(ActivityController<? extends Activity> login) {
        // The list is reached only through the field's click and the started intent, in the same
        // way as in the app.
        click(login.get(), R.id.editText_loginFragment_loginAccount);
        final Activity list = follow(login.get(), CertificateListActivity.class).get();
        // Pausing and stopping the login screen matches what happens when the list covers it;
        // returnResult later undoes it with restart and resume.
        login.pause().stop();
        return list;
    }

    /** The list's result goes back to the login screen, which starts and resumes again. */
    private static void returnResult(ActivityController<? extends Activity> login, Activity list) {
        // The result is delivered before restart and resume, the same order in which a returning
        // screen gets an activity result before it resumes.
        final ShadowActivity shadowList = shadowOf(list);
        shadowOf(login.get()).receiveResult(list.getIntent(), shadowList.getResultCode(), shadowList.getResultIntent());
        login.restart().resume();
        idle();
    }

    /**
     * Under Robolectric a RecyclerView has no child views until it is measured and laid out. Every
     * lookup therefore first does a fixed 1080 by 1920 pass, so all rows fit.
     */
    private static RecyclerView recycler(Activity list) {
        final RecyclerView recycler = list.findViewById(R.id.recyclerView_fragmentCertificateList);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /**
     * Reads names from the views actually laid out, so it sees only what the adapter currently
     * binds.
     */
    private static List<String> rowNames(Activity list) {
        final RecyclerView recycler = recycler(list);
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.textView_listItemCertificate_name)).getText().toString());
        }
        return names;
    }

    private static View row(Activity list, String name) {
        final RecyclerView recycler = recycler(list);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            final View row = recycler.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.textView_listItemCertificate_name)).getText().toString())) {
                return row;
            }
        }
        // The failure message lists the rows that do exist, so a wrong label or order is visible
        // at once.
        throw new AssertionError("no row " + name + " in " + rowNames(list));
    }
}
