/*
 * Success message with the retrieved AccessLogEntryDto list; equality compares the lists.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages

import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto

data class AccessLogRetrievalSucceeded(val accessLogs: List<AccessLogEntryDto>)
