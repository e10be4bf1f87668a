/*
 * Computes cylinder statistics from the cylinder repository's current list, defaulting to
 * CylinderRepository.INSTANCE.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

class CylinderStatisticsImpl implements CylinderStatistics {

    private final Repository<CylinderDto> cylinderRepository;

    CylinderStatisticsImpl() {
        this(CylinderRepository.INSTANCE);
    }

    CylinderStatisticsImpl(Repository<CylinderDto> cylinderRepository) {
        this.cylinderRepository = cylinderRepository;
    }

    @Override
    public int count() {
        // Every count reads the repository list again, so the results follow the list at call
        // time.
        return cylinderRepository.list().size();
    }

    @Override
    public int countPending() {
        // Counts the cylinders whose hasPendingJob is true; an empty list gives 0.
        int count = 0;
        for (CylinderDto cylinder : cylinderRepository.list()) {
            if (cylinder.hasPendingJob()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int countStarted() {
        return 0;
    }

}
