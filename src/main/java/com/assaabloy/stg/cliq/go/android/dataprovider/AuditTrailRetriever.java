package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.domain.AuditTrailEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.List;

/**
 * Intended for responsibilities such as getting audit trails for the given
 * cylinder.
 */
public interface AuditTrailRetriever {

    /**
     * Audit trail is the log of events that happened on the cylinder.
     *
     * @param cylinder is an audit trail owner
     * @return the audit trail log
     * @throws DataProviderException
     */
    List<AuditTrailEntryDto> getAuditTrails(CylinderDto cylinder) throws DataProviderException;
}
