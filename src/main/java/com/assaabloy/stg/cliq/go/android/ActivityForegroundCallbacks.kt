package com.assaabloy.stg.cliq.go.android

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * This class can be used to implement the default behaviour for the
 * ActivityLifecycleCallbacks interface.
 */
abstract class ActivityForegroundCallbacks : Application.ActivityLifecycleCallbacks {


    /**
     * Empty defaults let subclasses override only the callbacks they need. onActivityResumed and
     * onActivityPaused have no default here, so subclasses must implement them.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}


    override fun onActivityStarted(activity: Activity) {}


    override fun onActivityStopped(activity: Activity) {}


    override fun onActivitySaveInstanceState(activity: Activity, instanceState: Bundle) {}


    override fun onActivityDestroyed(activity: Activity) {}

}
