package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external

/**
 * Repositories have been reloaded.
 */
class RepositoriesReloaded {
}
