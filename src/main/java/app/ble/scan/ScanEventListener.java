/*
 * Events the native scanner layer reports upward: started, stopped, result, failure code.
 */
package app.ble.scan;

import android.bluetooth.le.ScanResult;

interface ScanEventListener {

    void onStart();


    void onStop();


    void onResult(ScanResult result);


    void onFailed(int errorCode);
}
