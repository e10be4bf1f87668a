/*
 * Builds a User-Agent value of the form "<app label> <version name>" from the Android package data
 * of the given context; getUserAgent reads both again on every call.
 */
package client.backend;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class AppVersionProvider {

    private final Context context;

    public AppVersionProvider(final Context context) {
        this.context = context;
    }

    /**
     * A labelRes of 0 means the label is not a string resource, so the PackageManager's label is
     * used; otherwise the resource is resolved, e.g. giving "MyApp".
     */
    private static String getAppLabel(final Context context) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final int labelRes = applicationInfo.labelRes;

        return labelRes == 0
            ? context.getPackageManager().getApplicationLabel(applicationInfo).toString()
            : context.getString(labelRes);
    }

    private static String getAppVersion(final Context context) {
        final PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to a fixed text so the header is still built, e.g. "MyApp Unknown".
            return "Unknown";
        }

        return packageInfo.versionName;
    }

    public String getUserAgent() {
        return String.format(Locale.ROOT, "%s %s", getAppLabel(context), getAppVersion(context));
    }
}
