package com.assaabloy.stg.cliq.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.main.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new install (no account certificate yet) starts at the login screen with the Activate button. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void newInstallShowsActivate() throws Exception {
        final Activity activity = StartApp.launch();

        assertTrue(activity.getApplication() instanceof CliqGoApplication);
        assertTrue(activity instanceof LoginActivity);
        final TextView button = activity.findViewById(R.id.button_loginFragment_primary);
        assertTrue(button.isShown());
        assertEquals(activity.getString(R.string.action_activate), button.getText().toString());
        assertTrue(activity.findViewById(R.id.constraintLayout_go_logo).isShown());
    }
}
