/*
 * Loads a cylinder's access log from the CWM connection by the cylinder's UUID. A RestException is
 * logged and rethrown as AccessLogRetrievalException with an ErrorCode mapped from its HTTP
 * response code.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnection;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import client.backend.RestException;

import java.util.List;

class AccessLogRetrieverImpl implements AccessLogRetriever {

    public static final String TAG = "AccessLogRetrieverImpl";

    private final Logger logger = new Logger(this, TAG);

    private final CwmConnection cwmConnection;

    AccessLogRetrieverImpl() {
        // The no-argument form takes its connection from CwmConnectionFactory; the other
        // constructor accepts one directly.
        this(CwmConnectionFactory.create());
    }

    AccessLogRetrieverImpl(CwmConnection cwmConnection) {
        this.cwmConnection = cwmConnection;
    }

    @Override
    public List<AccessLogEntryDto> getAccessLog(CylinderDto cylinderDto) throws
            AccessLogRetrievalException {
        try {
            return cwmConnection.getAccessLog(cylinderDto.getUuid());
        } catch (RestException e) {
            logger.warning(e.getMessage(), e);
            // For example, an UNAUTHORIZED response becomes ErrorCode.UNAUTHORIZED, and NOT_FOUND
            // becomes SERVICE_UNAVAILABLE.
            throw new AccessLogRetrievalException(ErrorCode.fromHttpResponseCode(e.getHttpResponseCode()), e);
        }
    }

}
