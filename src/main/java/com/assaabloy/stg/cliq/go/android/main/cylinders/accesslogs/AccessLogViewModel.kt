/*
 * Holds the state of the audit-trail screen for one cylinder and turns results arriving over the
 * event bus into two LiveData streams: one for the list of entries and one for the outcome of
 * requesting or cancelling an access-log request. A caller sets cylinderUuid before reading
 * cylinderDto and brackets its use with registerListeners and unregisterListeners so the onEvent
 * handlers run on the main thread. refresh only posts a Loading state for the current range and
 * starts no request itself. Every list state carries startDate and endDate so the view can show
 * the period it covers.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.AccessLogRetrievalFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.AccessLogRetrievalSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestCancelFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestCancelSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestSucceeded
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Calendar

class AccessLogViewModel : ViewModel() {

    /**
     * States for the list; the Loading state is replaced by AuditTrailExists or
     * AuditTrailDoesNotExist once a retrieval event arrives.
     */
    sealed class AdapterItemsViewState {

        data class Loading(val startDate: Calendar, val endDate: Calendar) : AdapterItemsViewState()

        data class AuditTrailExists(
            val adapterItems: List<AccessLogAdapterItem>,
            val startDate: Calendar,
            val endDate: Calendar
        ) : AdapterItemsViewState()

        data class AuditTrailDoesNotExist(
            @StringRes val reason: Int,
            val startDate: Calendar,
            val endDate: Calendar
        ) : AdapterItemsViewState()
    }

    /**
     * Must be assigned before cylinderDto is read, or the lateinit access throws.
     */
    lateinit var cylinderUuid: String

    private val logger = Logger(this, "CylinderEditAccessLogFr")

    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository

    /**
     * Defaults to one month before now at 00:00, while endDate defaults to today at 23:59.
     */
    var startDate: Calendar = getDefaultStartDate()

    var endDate: Calendar = getDefaultEndDate()

    /**
     * Only this class writes the mutable backers; observers get the read-only views below.
     */
    private val _adapterItemLiveData = MutableLiveData<AdapterItemsViewState>()
    private val _accessLogRequestLiveData = MutableLiveData<AccessLogRequestViewState>()

    val adapterItemLiveData: LiveData<AdapterItemsViewState> = _adapterItemLiveData
    val accessLogRequestLiveData: LiveData<AccessLogRequestViewState> = _accessLogRequestLiveData

    /**
     * Looked up in the repository on every read rather than stored.
     */
    val cylinderDto: CylinderDto
        get() = cylinderRepository.nullSafeGet(cylinderUuid)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLogRetrievalFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // The !! throws if the event arrives without an error code.
        val message = ErrorMessageCreator().getEditErrorMessage(ContextProvider.getApplicationContext(), event.errorCode!!)
        _accessLogRequestLiveData.value = AccessLogRequestViewState.Error(message)
        // The list also leaves Loading with a generic error so it does not stay stuck.
        _adapterItemLiveData.value =
            AdapterItemsViewState.AuditTrailDoesNotExist(R.string.generic_error_unknown, startDate, endDate)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLogRetrievalSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // The open-event filter only decides emptiness: with three entries of which one is open,
        // the full list of three is still converted below.
        val openEventList = event.accessLogs.toMutableList().filter { accessLogEntryDto -> accessLogEntryDto.isOpenEvent }
        if (openEventList.isEmpty()) {
            _adapterItemLiveData.value = AdapterItemsViewState.AuditTrailDoesNotExist(
                R.string.cylinder_audit_trail_no_audit_trails,
                startDate,
                endDate
            )
        } else {
            _adapterItemLiveData.value = AdapterItemsViewState.AuditTrailExists(
                AccessLogAdapterItemUtil.convertToAdapterItems(event.accessLogs),
                startDate,
                endDate
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestCancelFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // A validation error gets the cancel warning; any other code, null included, gets the
        // generic saving failure.
        val message = ContextProvider.getString(
            if (event.errorCode == ErrorCode.VALIDATION_ERROR)
                R.string.cylinder_audit_trail_cancel_warning
            else
                R.string.generic_saving_failed
        )
        _accessLogRequestLiveData.value = AccessLogRequestViewState.Error(message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestCancelSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // A successful cancel shows the same saved message as a successful request.
        _accessLogRequestLiveData.value =
            AccessLogRequestViewState.Done(ContextProvider.getString(R.string.generic_success_saved))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Same split as for a failed cancel, but with the request-specific warning.
        val message = if (event.errorCode == ErrorCode.VALIDATION_ERROR)
            ContextProvider.getString(R.string.cylinder_audit_trail_request_warning)
        else
            ContextProvider.getString(R.string.generic_saving_failed)
        _accessLogRequestLiveData.value = AccessLogRequestViewState.Error(message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CylinderAccessLogRequestSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _accessLogRequestLiveData.value =
            AccessLogRequestViewState.Done(ContextProvider.getString(R.string.generic_success_saved))
    }

    fun refresh() {
        _adapterItemLiveData.value = AdapterItemsViewState.Loading(startDate, endDate)
    }

    /**
     * Must be paired with unregisterListeners, since the bus keeps a reference to this model while
     * registered.
     */
    fun registerListeners() {
        EventBusProvider.register(this)
    }

    fun unregisterListeners() {
        EventBusProvider.unregister(this)
    }
}
