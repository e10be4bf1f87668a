/*
 * Counts common to keys and cylinders: a total and the number with pending work.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

public interface HardwareStatistics {

    int count();

    int countPending();

}
