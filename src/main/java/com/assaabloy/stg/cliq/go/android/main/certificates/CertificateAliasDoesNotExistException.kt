package com.assaabloy.stg.cliq.go.android.main.certificates

/**
 * Exception thrown when there is no certificate for certain alias.
 */
class CertificateAliasDoesNotExistException(message: String) : Exception(message) {

    companion object {
        /**
         * A fixed serial version keeps serialized instances compatible across builds.
         */
        private const val serialVersionUID = -4392845839733194556L
    }
}
