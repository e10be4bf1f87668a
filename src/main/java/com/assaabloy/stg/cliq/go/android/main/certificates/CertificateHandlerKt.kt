/*
 * PEM markers, the keystore provider name and subject attribute keys that the certificate handler
 * uses to wrap signing requests, strip certificates and read subject names.
 */
@file:JvmName("CertificateHandlerKt")

package com.assaabloy.stg.cliq.go.android.main.certificates

internal const val CERTIFICATE_BEGIN = "-----BEGIN CERTIFICATE-----"
internal const val CERTIFICATE_END = "-----END CERTIFICATE-----"
internal const val CERTIFICATE_REQUEST_BEGIN = "-----BEGIN NEW CERTIFICATE REQUEST-----"
internal const val CERTIFICATE_REQUEST_END = "-----END NEW CERTIFICATE REQUEST-----"

internal const val ANDROID_KEY_STORE = "AndroidKeyStore"

internal const val PROPERTY_COMMON_NAME = "CN"
internal const val PROPERTY_ORGANIZATIONAL_UNIT = "OU"
