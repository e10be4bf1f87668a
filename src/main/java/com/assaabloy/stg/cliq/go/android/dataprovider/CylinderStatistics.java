/*
 * Cylinder counts: the shared total and pending counts plus a started count.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

public interface CylinderStatistics extends HardwareStatistics {

    @Override
    int count();

    @Override
    int countPending();

    int countStarted();

}
