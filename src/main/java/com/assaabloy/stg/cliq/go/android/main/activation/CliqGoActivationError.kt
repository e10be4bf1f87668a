package com.assaabloy.stg.cliq.go.android.main.activation

import client.backend.BackendError

/**
 * Wraps a backend error as the failure result of an activation.
 */
data class CliqGoActivationError(val backendError: BackendError)
