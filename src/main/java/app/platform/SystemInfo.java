/*
 * Collects app, screen, OS and hardware facts into strings for a device report, reading Android
 * Build constants, system properties and, through AppContext, the package manager and window
 * service. describe calls each getter once and lays out one labelled line per item. getAppVersion
 * and getScreenSize, and so describe, throw IllegalStateException if AppContext has not been
 * initialized.
 */
package app.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Locale;

public final class SystemInfo {

    public static String describe() {
        // %n emits the platform line separator, so every item, the last included, ends its own
        // line.
        return String.format("App version: %s%n" +
                             "Screen size: %s%n" +
                             "Android: %s%n" +
                             "OS: %s%n" +
                             "Hardware: %s%n" +
                             "Device: %s%n" +
                             "Model: %s%n" +
                             "Product: %s%n" +
                             "Manufacturer: %s%n",
                getAppVersion(), describeScreenSize(), getVersionInfo(), getOsInfo(),
                getHardware(), getDevice(), getModel(), getProduct(), getManufacturer());
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getVersionInfo() {
        return String.format("Version:%s Build:%s Name:%s Brand:%s",
                getRelease(), getIncremental(), getReleaseOrCodename(), getBrand());
    }

    public static String getReleaseOrCodename() {
        String release = Build.VERSION.CODENAME;
        // Release builds report the codename REL, so the SDK constant name is used instead;
        // preview builds return their codename as is.
        if ("REL".equalsIgnoreCase(release)) {
            return getSdkName();
        }
        return release;
    }

    public static String getSdkName() {
        return sdkNameOf(Build.VERSION.SDK_INT);
    }

    static String sdkNameOf(int value) {
        // Scans the int fields of Build.VERSION_CODES by reflection and returns the name of the
        // first whose value equals value, or "?" when none does; if several constants share a
        // value, which name wins depends on the order reflection lists the fields.
        Field[] fields = Build.VERSION_CODES.class.getDeclaredFields();
        for (Field field : fields) {
            if (int.class.equals(field.getType())) {
                try {
                    if (((Integer)field.get(null)).intValue() == value) {
                        return field.getName();
                    }
                }
                catch (IllegalAccessException e) {
                    // Skip fields that cannot be read.
                }
            }
        }
        return "?";
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        PackageManager manager = AppContext.getPackageManager();

        PackageInfo info;
        try {
            // Flag 0 asks for no extra package details; an own package that cannot be found yields
            // "Unknown" instead of throwing.
            info = manager.getPackageInfo(AppContext.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
        // Formats as versionName followed by versionCode in parentheses.
        return String.format(Locale.ROOT, "%s (%d)", info.versionName, info.versionCode);
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsInfo() {
        // A system property that is absent prints as null in the result.
        return String.format("OS-arch:%s OS-name:%s OS-version: %s",
                System.getProperty("os.arch"), System.getProperty("os.name"), System.getProperty("os.version"));
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static Point getScreenSize() {
        WindowManager wm = AppContext.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        // Fills the point with the default display's width and height in pixels.
        wm.getDefaultDisplay().getSize(screenSize);
        return screenSize;
    }

    public static String describeScreenSize() {
        Point screenSize = getScreenSize();
        return String.format(Locale.ROOT, "%d x %d (w x h)", screenSize.x, screenSize.y);
    }
}
