/*
 * Contract for loading one cylinder's access-log entries, where failures come back as
 * AccessLogRetrievalException whose ErrorCode classifies the cause.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;

import java.util.List;

public interface AccessLogRetriever {

    List<AccessLogEntryDto> getAccessLog(CylinderDto cylinderDto)
            throws AccessLogRetrievalException;

}
