/*
 * Requests Android runtime permissions on behalf of activities, remembers which permissions the
 * user has answered, and publishes each outcome on the event bus. Each request stores its
 * generated request code with the permission name and then asks the system. The activity, which
 * must implement Delegate, has to pass its onRequestPermissionsResult callback to this manager.
 * The manager matches the code back to the permission, records the answer in the
 * RequestedPermissionDatabase and posts a typed message. One shared instance is created lazily,
 * and test code can swap it.
 */
package com.assaabloy.stg.cliq.go.android.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionAccessCoarseLocationResponse;
import com.assaabloy.stg.cliq.go.android.permission.messages.PermissionMessage;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.Validate;

/**
 * This class handles permission-specific interactions for the application.
 */
public class PermissionManager {
    /**
     * An interface which must be implemented by Activities which use the PermissionManager in order to perform actions when permission requests are completed.
     */
    public interface Delegate {
        // do nothing
    }

    /**
     * Utility class for tests-only methods.
     */
    @SuppressWarnings({"javadoc", "UtilityClass", "FinalClass"})
    public static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
            // do nothing
        }

        // Package-private so tests can build a manager around their own permission database.
        static PermissionManager newInstance(RequestedPermissionDatabase requestedPermissionDatabase) {
            return new PermissionManager(requestedPermissionDatabase);
        }

        // Replaces the shared instance that getInstance returns, until the next set or reset.
        public static void setInstance(PermissionManager instance) {
            PermissionManager.instance = instance;
        }

        @SuppressWarnings("unused")
        public static void resetInstance() {
            PermissionManager.instance = null;
        }
    }

    public static final String TAG = "PermissionManager";

    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    private static volatile PermissionManager instance;

    private final Logger logger = new Logger(this, TAG);
    /**
     * Starts at 0 and is incremented before use, so the first request code is 1.
     */
    private final AtomicInteger requestCodeCounter = new AtomicInteger(0);
    /**
     * Holds the request codes still awaiting a result. An entry leaves only when its result
     * arrives.
     */
    private final Map<Integer, String> waitingRequests = new ConcurrentHashMap<Integer, String>();
    private final RequestedPermissionDatabase requestedPermissionDatabase;

    private PermissionManager(RequestedPermissionDatabase requestedPermissionDatabase) {
        this.requestedPermissionDatabase = requestedPermissionDatabase;
    }

    private PermissionManager() {
        this(new RequestedPermissionDatabase());
    }

    public static PermissionManager getInstance() {
        PermissionManager result = instance;
        if (result == null) {
            synchronized (PermissionManager.class) {
                result = instance;
                if (result == null) {
                    result = new PermissionManager();
                    instance = result;
                }
            }
        }

        return result;
    }

    public boolean hasPermissionAccessCoarseLocation(Activity activity) {
        return hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isPermissionAccessCoarseLocationEverRequested() {
        return isPermissionEverRequested(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * This manager records a permission only when a result with at least one grant entry arrives,
     * whether that result is granted or denied.
     */
    private boolean isPermissionEverRequested(String permission) {
        return requestedPermissionDatabase.isPermissionRequested(permission);
    }

    /**
     * Requests access to COARSE location for the Activity.
     *
     * @param activity Activity that implements the PermissionManager.Delegate interface.
     * @return request code for access the COARSE location
     */
    public int requestPermissionAccessCoarseLocation(Activity activity) {
        return requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private int requestPermission(Activity activity, String permission) {
        logger.debug(String.format(Locale.ROOT, "requestPermission(activity=[%s], permission=[%s])", activity, permission));

        Validate.notNull(activity);
        // Throws before any state changes if the activity lacks the Delegate marker. Without the
        // forwarding that the marker indicates, the request code would stay in waitingRequests.
        Validate.isInstanceOf(Delegate.class, activity, "The class must delegate onRequestPermissionsResult to the PermissionManager (indicated by the PermissionManager.Delegate interface).");

        int requestCode = requestCodeCounter.incrementAndGet();
        // Stored before asking the system, so the entry already exists when the result is
        // delivered.
        waitingRequests.put(requestCode, permission);

        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);

        return requestCode;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        logger.debug(String.format(Locale.ROOT, "onRequestPermissionsResult(requestCode=[%d], permissions=[%s], grantResults=[%s])", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults)));

        // Removing the entry means a repeated or unknown request code is logged and ignored rather
        // than posted twice.
        String permission = waitingRequests.remove(requestCode);

        if (permission == null) {
            logger.warning(String.format(Locale.ROOT, "Received result of unknown permission request (requestCode=%d).", requestCode));
        } else {
            PermissionMessage.Result result;
            // An empty grant array counts as cancelled and leaves the permission unrecorded.
            // Otherwise only the first result is read, because each request asks for a single
            // permission.
            if (grantResults.length == 0) {
                result = PermissionMessage.Result.CANCELLED;
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestedPermissionDatabase.setPermissionRequested(permission);
                result = PermissionMessage.Result.GRANTED;
            } else {
                requestedPermissionDatabase.setPermissionRequested(permission);
                result = PermissionMessage.Result.DENIED;
            }

            EventBusProvider.post(getPermissionMessage(permission, requestCode, result));
        }
    }

    private static PermissionMessage getPermissionMessage(String permission, int requestCode, PermissionMessage.Result result) {
        PermissionMessage message;
        // Only coarse location has a message type. Any other pending permission makes
        // onRequestPermissionsResult throw IllegalStateException here.
        if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            message = new PermissionAccessCoarseLocationResponse(requestCode, result);
        } else {
            throw new IllegalStateException("Unexpected permission response.");
        }
        return message;
    }
}
