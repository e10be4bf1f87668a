/*
 * Field-less event posted after the signed certificate has been stored.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.messages;

public class PasswordSelectionAndCertificateGenerationSucceeded {
}
