/*
 * Lifecycle hooks that an owner invokes when creating and destroying a component.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.state

interface LifecycleListener {
    fun onCreate()
    fun onDestroy()
}
