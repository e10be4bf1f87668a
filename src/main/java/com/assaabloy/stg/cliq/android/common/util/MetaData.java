/*
 * Gathers the app version, screen size, Android release and build, JVM OS properties and device
 * identifiers, mostly as raw strings, and getAllInfo joins them into one multi-line report. The
 * app version and screen size go through ContextProvider, so those calls need it to be set first.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Locale;

public final class MetaData {


	//region Public Methods
	// --------------------------------------------------------------------------------------------
	// PUBLIC METHODS
	// --------------------------------------------------------------------------------------------

	public static String getAllInfo() {
		// Nine %s slots, each ended by %n, the platform line separator; the argument order below
		// must match the labels.
		String s = "App version: %s%nScreen size: %s%nAndroid: %s%nOS: %s%nHardware: %s%nDevice: %s%nModel: %s%nProduct: %s%nManufacturer: %s%n";
		return String.format(s,
			getAppVersion(),
			getScreenSizeInfo(),
			getAndroidInfo(),
			getOsInfo(),
			getHardware(),
			getDevice(),
			getModel(),
			getProduct(),
			getManufacturer());
	}

	public static String getAppVersion() {
		String version = "Unknown";
		PackageManager pm = ContextProvider.getPackageManager();
		PackageInfo info;

		try {
			info = pm.getPackageInfo(ContextProvider.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// When the package manager cannot find this package, the report shows "Unknown"
			// instead of failing.
			return version;
		}

		// For version name 2.1.0 and version code 42 this gives "2.1.0 (42)".
		version = String.format(Locale.ROOT, "%s (%d)", info.versionName, info.versionCode);

		return version;
	}

	public static String getScreenSizeInfo() {
		Point point = MetaData.getScreenSize();
		return String.format(Locale.ROOT, "%d x %d (w x h)", point.x, point.y);
	}

	public static Point getScreenSize() {
		WindowManager wm = ContextProvider.getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		// Fills the point with the default display's width and height in pixels.
		wm.getDefaultDisplay().getSize(point);
		return point;
	}

	public static String getAndroidInfo() {
		return String.format("Version:%s Build:%s Name:%s Brand:%s",
			getAndroidVersion(),
			getAndroidBuild(),
			getAndroidName(),
			getAndroidBrand()
		);
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getAndroidBrand() {
		return Build.BRAND;
	}

	public static String getAndroidBuild() {
		return Build.VERSION.INCREMENTAL;
	}

	public static String getAndroidName() {
		String name = Build.VERSION.CODENAME;
		// Release builds report the codename "REL", which names no version, so the SDK level is
		// turned into a version-code name instead.
		if ("REL".equalsIgnoreCase(name)) {
			return getAndroidSdkName();
		}
		return name;
	}

	public static String getAndroidSdkName() {
		final int sdkNumber = Build.VERSION.SDK_INT;
		return getAndroidSdkName(sdkNumber);
	}

	static String getAndroidSdkName(final int sdkNumber) {
		String name = "?";
		// Scans Build.VERSION_CODES by reflection for an int constant equal to the SDK number; for
		// example, 26 matches the field O. The first match in the returned field order wins, and
		// "?" is returned if none matches.
		Field[] fields = Build.VERSION_CODES.class.getDeclaredFields();
		for (Field field : fields) {
			if (!int.class.equals(field.getType())) {
				continue;
			}
			try {
				int sdkCodeNumber = field.getInt(null);
				if (sdkCodeNumber == sdkNumber) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				// Continue
			}

		}

		return name;
	}
	public static String getOsInfo() {
		return String.format("OS-arch:%s OS-name:%s OS-version: %s", System.getProperty("os.arch"), System.getProperty("os.name"), System.getProperty("os.version"));
	}

	public static String getHardware() {
		return Build.HARDWARE;
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getProduct() {
		return Build.PRODUCT;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}


	//endregion
}
