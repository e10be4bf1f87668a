/*
 * Callbacks through which the PD conversation states report a PD's progress, identified by serial
 * number. Among the states shown, they report status changes, broken keys and backend update
 * failures.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;

public interface UsbPdServiceListener {
	void onUsbPdFound(String serialNumber, int pid);
	void onUsbPdInitializationFailed(String serialNumber);
	void onUsbPdStatusChanged(String serialNumber, UsbPdStatus usbPdStatus);
	void onUsbPdUpdateFailed(String serialNumber, ServerEndpoint serverEndpoint, HttpResponseCode httpResponseCode);
	void onUsbPdIdentified(String serialNumber, CliqKey cliqKey);
	void onUsbPdBroken(String serialNumber);
}
