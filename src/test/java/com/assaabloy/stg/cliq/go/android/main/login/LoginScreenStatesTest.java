/*
 * Starts the login screen four times, each time with a different set of stored account
 * certificates, and checks which button, fields and icons it shows. The states covered are none,
 * ended, ending soon and valid. Each stage deletes the previous certificate before storing the
 * next, so only one certificate decides the state. The first two stages also tap the primary
 * button and follow it into activation.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.click;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.follow;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.launch;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.storeCertificate;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.activation.ActivationActivity;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * At every start the login screen decides, from the account certificates on the device, between
 * Activate (none), Reactivate (the certificate has ended) and the login form (a valid certificate; one that
 * ends within 30 days adds a warning and a secondary Reactivate button).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenStatesTest {

    @Test
    public void activateReactivateOrLoginFormFromTheStoredCertificates() throws Exception {
        // No certificate is stored yet, so the screen must offer Activate and hide both the
        // account and password fields.
        Activity login = launch();
        assertEquals("Activate", text(login, R.id.button_loginFragment_primary));
        assertFalse(login.findViewById(R.id.textInputLayout_loginFragment_account).isShown());
        assertFalse(login.findViewById(R.id.textInputLayout_loginFragment_passwordGroup).isShown());
        click(login, R.id.button_loginFragment_primary);
        follow(login, ActivationActivity.class);

        // The last argument gives the remaining validity; going by the states asserted, -1 yields
        // the ended (Reactivate) state. The account field stays visible with an end icon, but
        // there is no password or forgot-password link.
        storeCertificate("42:STANDINA", "expired", "CN=Alice Example,OU=STANDINA,O=42", -1);
        login = launch();
        assertEquals("Reactivate", text(login, R.id.button_loginFragment_primary));
        assertTrue(login.findViewById(R.id.textInputLayout_loginFragment_account).isShown());
        assertFalse(login.findViewById(R.id.textInputLayout_loginFragment_passwordGroup).isShown());
        assertFalse(login.findViewById(R.id.textView_loginFragment_forgotPassword).isShown());
        assertNotNull(endIcon(login));
        click(login, R.id.button_loginFragment_primary);
        follow(login, ActivationActivity.class);

        // The key is the first two storeCertificate arguments joined by '#'. Without this delete,
        // the ended certificate would still be present alongside the new one.
        CertificateHandler.deleteCertificate("42:STANDINA#expired");
        // A validity of 10 falls inside the 30-day window, so the login form appears with
        // Reactivate as the secondary button.
        storeCertificate("42:STANDINA", "soon", "CN=Alice Example,OU=STANDINA,O=42", 10);
        login = launch();
        assertEquals("Log in", text(login, R.id.button_loginFragment_primary));
        assertTrue(login.findViewById(R.id.textInputLayout_loginFragment_passwordGroup).isShown());
        assertTrue(login.findViewById(R.id.button_loginFragment_secondary).isShown());
        assertEquals("Reactivate", text(login, R.id.button_loginFragment_secondary));
        assertNotNull(endIcon(login));

        CertificateHandler.deleteCertificate("42:STANDINA#soon");
        // With a validity of 365, outside the window, the plain login form is expected: no
        // secondary button, no logo and no end icon.
        storeCertificate("42:STANDINA", "valid", "CN=Alice Example,OU=STANDINA,O=42", 365);
        login = launch();
        assertEquals("Log in", text(login, R.id.button_loginFragment_primary));
        assertEquals("42:STANDINA", text(login, R.id.editText_loginFragment_loginAccount));
        assertTrue(login.findViewById(R.id.textInputLayout_loginFragment_account).isShown());
        assertTrue(login.findViewById(R.id.textInputLayout_loginFragment_passwordGroup).isShown());
        assertTrue(login.findViewById(R.id.textView_loginFragment_forgotPassword).isShown());
        assertFalse(login.findViewById(R.id.button_loginFragment_secondary).isShown());
        assertFalse(login.findViewById(R.id.constraintLayout_go_logo).isShown());
        assertNull(endIcon(login));
    }

    /**
     * Index 2 of the relative compound drawables is the end drawable (start, top, end, bottom),
     * which is non-null only when the screen marks the certificate.
     */
    private static Object endIcon(Activity login) {
        return ((TextView) login.findViewById(R.id.editText_loginFragment_loginAccount)).getCompoundDrawablesRelative()[2];
    }
}
