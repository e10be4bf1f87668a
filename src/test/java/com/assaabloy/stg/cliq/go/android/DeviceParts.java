package com.assaabloy.stg.cliq.go.android;

import android.content.pm.PackageManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPackageManager;

import standin.device.AndroidKeyStoreStandIn;

/**
 * The device under every Robolectric run, set up before Robolectric creates the Application (a plugin,
 * named in META-INF/services): the parts of a phone the app needs that Robolectric lacks or leaves off.
 * A new, empty AndroidKeyStore (a new install) and the Bluetooth LE feature.
 */
public class DeviceParts implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
        new ShadowPackageManager().setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }
}
