package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external

/**
 * Requests the repositories to be reloaded.
 */
class RequestRepositoriesReload {
}
