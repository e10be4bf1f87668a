/*
 * Stand-in for a device part (test only): the barcode module that Google Play services installs on a
 * phone. Play services' vision library loads its native barcode detector as the dynamite module
 * "com.google.android.gms.vision.dynamite.barcode"; under Robolectric there is no Play services app to
 * serve it. This descriptor makes the library find a local module of that name, whose detector is
 * com.google.android.gms.vision.barcode.ChimeraNativeBarcodeDetectorCreator (also a stand-in).
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.vision.dynamite.barcode;

public class ModuleDescriptor {

    public static final String MODULE_ID = "com.google.android.gms.vision.dynamite.barcode";
    public static final int MODULE_VERSION = 1;
}
