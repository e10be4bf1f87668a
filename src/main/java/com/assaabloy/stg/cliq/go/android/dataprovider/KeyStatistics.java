/*
 * Key counts: adds in-stock and blocked counts to the shared ones, plus a low-stock flag.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

public interface KeyStatistics extends HardwareStatistics {

    @Override
    int count();

    int countInStock();

    @Override
    int countPending();

    int countBlocked();

    boolean isStockRunningLow();

}
