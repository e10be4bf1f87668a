/*
 * Computes key statistics by counting matches over the key repository's list, which defaults to
 * KeyRepository.INSTANCE. Each method reads the list again.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.domain.KeyDto;

import org.apache.commons.collections4.IterableUtils;

class KeyStatisticsImpl implements KeyStatistics {

    private static final float RUNNING_LOW_LIMIT = 0.10f;

    private final Repository<KeyDto> keyRepository;

    public KeyStatisticsImpl() {
        this(KeyRepository.INSTANCE);
    }

    public KeyStatisticsImpl(Repository<KeyDto> keyRepository) {
        this.keyRepository = keyRepository;
    }

    @Override
    public int count() {
        return keyRepository.list().size();
    }

    @Override
    public int countInStock() {
        return (int) IterableUtils.countMatches(keyRepository.list(), KeyDto::isInStock);
    }

    @Override
    public int countPending() {
        // Blocked keys are left out even if they have a pending job, so pending plus blocked can
        // be less than the total.
        return (int) IterableUtils.countMatches(keyRepository.list(),
                key -> !key.isBlocked() && key.hasPendingJob());
    }

    @Override
    public int countBlocked() {
        return (int) IterableUtils.countMatches(keyRepository.list(), KeyDto::isBlocked);
    }

    @Override
    public boolean isStockRunningLow() {
        // Stock is low when fewer than 10% of keys are in stock: with 100 keys, 9 in stock gives 9
        // < 10.0, so true, and 10 gives false. An empty repository gives 0 < 0, so false.
        return countInStock() < RUNNING_LOW_LIMIT * count();
    }

}
