/*
 * Loads a cylinder's access log on a background thread and reports it on the event bus.
 * onHandleIntent routes only ACTION_REFRESH_LIST intents to refreshList. refreshList looks up the
 * cylinder by the UUID extra and asks the AccessLogRetriever for its log. It then posts the
 * result, or a failure with the error code when a DataProviderException is thrown. The retriever
 * can be passed to the constructor; the no-argument constructor takes one from
 * AccessLogRetrieverFactory.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.services

import android.app.IntentService
import android.content.Intent

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.dataprovider.AccessLogRetriever
import com.assaabloy.stg.cliq.go.android.dataprovider.AccessLogRetrieverFactory
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.AccessLogRetrievalFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.AccessLogRetrievalSucceeded

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class ReportingIntentService(
        private val accessLogRetriever: AccessLogRetriever
) : IntentService("ReportingIntentService") {

    /**
     * Android creates services through a no-argument constructor, so this one supplies the default
     * retriever.
     */
    constructor(): this(AccessLogRetrieverFactory.create())

    private val logger = Logger(this, TAG)
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository

    override fun onHandleIntent(intent: Intent?) {
        // Any other action is logged as a warning and otherwise ignored.
        if (ACTION_REFRESH_LIST == intent!!.action) {
            refreshList(intent)
        } else {
            logger.warning(String.format("Unhandled intent: %s", intent))
        }
    }

    /**
     * Retrieves access log list and notifies result using event bus.
     *
     * @param intent The intent
     */
    private fun refreshList(intent: Intent) {
        // The lookup and the retrieval both sit inside the try, so a DataProviderException from
        // either produces AccessLogRetrievalFailed.
        try {
            val cylUuid = intent.getStringExtra(EXTRA_CYLINDER_UUID)
            val cylinder = cylinderRepository.nullSafeGet(cylUuid)
            val accessLog = accessLogRetriever.getAccessLog(cylinder)
            EventBusProvider.post(AccessLogRetrievalSucceeded(accessLog))
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(AccessLogRetrievalFailed(e.errorCode))
        }
    }

    companion object {

        const val TAG = "ReportingIntentService"

        const val ACTION_REFRESH_LIST = "ReportingIntentService.ACTION_REFRESH_LIST"
        /**
         * This key differs from CylindersIntentService's UUID extra; intents for this service must
         * use this constant, as ReportingIntentServiceFactory does.
         */
        const val EXTRA_CYLINDER_UUID = "ReportingIntentService.ARGS_CYLINDER_UUID"
    }
}
