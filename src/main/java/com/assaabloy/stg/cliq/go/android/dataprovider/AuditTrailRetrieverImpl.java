/*
 * Fetches a cylinder's audit trail from the backend connection by the cylinder's UUID and turns
 * any backend failure into a data-provider error. The default constructor gets its connection from
 * the connection factory, while the other one lets callers supply their own.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.backend.BackendException;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnection;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.domain.AuditTrailEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.List;

/**
 * Implements optimization and caching strategies in the following order:
 * <ul>
 *     <li>no optimization</li>
 * </ul>
 */
class AuditTrailRetrieverImpl implements AuditTrailRetriever {

    public static final String TAG = "AuditTrailRetrieverImpl";

    private final Logger logger = new Logger(this, TAG);

    private final CwmConnection cwmConnection;

    AuditTrailRetrieverImpl(CwmConnection cwmConnection) {
        this.cwmConnection = cwmConnection;
    }

    AuditTrailRetrieverImpl() {
        this(CwmConnectionFactory.create());
    }

    @Override
    public List<AuditTrailEntryDto> getAuditTrails(CylinderDto cylinder)
            throws AuditTrailRetrievalException {

        try {
            // A null cylinder fails here with NullPointerException, which this catch does not
            // handle.
            return cwmConnection.getAuditTrails(cylinder.getUuid());
        } catch (BackendException e) {
            // The failure is logged before it is mapped, and its HTTP response code picks the
            // error code passed on with the new exception.
            logger.warning(e.getMessage(), e);
            throw new AuditTrailRetrievalException(
                    ErrorCode.fromHttpResponseCode(e.getHttpResponseCode()), e);
        }
    }
}
