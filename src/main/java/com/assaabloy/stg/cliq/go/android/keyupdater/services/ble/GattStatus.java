package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

public interface GattStatus {

    int getCode();
}
