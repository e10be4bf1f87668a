package app.platform;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;
import java.text.DateFormat;

/**
 * A utility class used for getting access to global resources without an instance of the application class.
 */
@SuppressLint("StaticFieldLeak")
public final class AppContext {

    /**
     * Volatile, so a context set by init on one thread is seen by getContext on all others.
     */
    private static volatile Context context;

    private AppContext() {
    }

    /**
     * Gets the application context.
     *
     * @return the application context.
     */
    public static Context getContext() {
        // Read once into a local, so the null check and the return see the same value.
        Context context = AppContext.context;
        if (context == null) {
            throw new IllegalStateException("Trying to access context before it has been set.");
        }
        return context;
    }

    public static AssetManager getAssets() {
        return getContext().getAssets();
    }

    /**
     * Gets the application's cache directory.
     *
     * @return the location of the application's cache directory.
     *
     * @see Context#getCacheDir()
     */
    public static File getCacheDir() {
        return getContext().getCacheDir();
    }

    /**
     * Gets the current device configuration.
     *
     * @return the current device configuration.
     */
    public static Configuration getConfiguration() {
        return getResources().getConfiguration();
    }

    /**
     * A new format is built on each call from the context's current settings.
     */
    public static DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(getContext());
    }

    /**
     * Returns the absolute path to the directory where persistent application files are stored.
     *
     * @return the absolute path to the directory on the filesystem.
     *
     * @see Context#getFilesDir()
     */
    public static File getFilesDir() {
        return getContext().getFilesDir();
    }

    public static DateFormat getMediumDateFormat() {
        return android.text.format.DateFormat.getMediumDateFormat(getContext());
    }

    public static PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Gets the package name of the application.
     *
     * @return the application package name.
     */
    public static String getPackageName() {
        return getContext().getPackageName();
    }

    /**
     * quantity picks the plural form, and formatArgs fill its placeholders.
     */
    public static String getQuantityString(int id, int quantity, Object... formatArgs) {
        return getResources().getQuantityString(id, quantity, formatArgs);
    }

    /**
     * Returns the resources of the application context.
     *
     * @return the resources instance.
     */
    private static Resources getResources() {
        return getContext().getResources();
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return getContext().getSharedPreferences(name, mode);
    }

    /**
     * Loads a string resource.
     *
     * @param id the resource identifier.
     *
     * @return the string data associated with the resource.
     */
    public static String getString(int id) {
        return getContext().getString(id);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSystemService(String name) {
        return (T)getContext().getSystemService(name);
    }

    public static DateFormat getTimeFormat() {
        return android.text.format.DateFormat.getTimeFormat(getContext());
    }

    /**
     * Sets the application context.
     *
     * @param application the application.
     */
    public static void init(Application application) {
        synchronized (AppContext.class) {
            // Only the application context is kept, never the Application or an activity. This
            // must run before any other method here, which all throw IllegalStateException until
            // then.
            context = application.getApplicationContext();
        }
    }
}
