package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

import android.bluetooth.BluetoothGatt;

public interface GattProvider {

    BluetoothGatt getGatt(String serialNumber);
}
