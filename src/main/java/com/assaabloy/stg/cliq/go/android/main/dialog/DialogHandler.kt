/*
 * Keeps at most one dialog on screen, driven by show and dismiss events from the event bus and by
 * activity resume and pause callbacks. While an activity is in the foreground, events act at once
 * through its fragment manager. Otherwise, one show request and one dismissal flag wait and are
 * replayed on the next resume. The current event's tag is used to find the live fragment. A new
 * event either refreshes that fragment, when both events use the same fragment, or replaces it.
 * Before any events arrive, init must register the single instance with the application.
 */
package com.assaabloy.stg.cliq.go.android.main.dialog

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.assaabloy.stg.cliq.go.android.ActivityForegroundCallbacks
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.dialog.event.DismissDialogEvent
import com.assaabloy.stg.cliq.go.android.main.dialog.event.ShowDialogEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Time from showing an auto-closing dialog to posting its dismiss event, for example 2000 ms gives
 * 2 s on screen.
 */
private const val AUTO_CLOSE_DELAY_MILLIS: Long = 2000

/**
 * Shows and dismisses dialogs in response to [ShowDialogEvent]s and [DismissDialogEvent]s.
 * While no activity is in the foreground, showing and dismissal are queued until an
 * activity is resumed.
 */
class DialogHandler private constructor() : ActivityForegroundCallbacks() {
    private val logger = Logger(this, TAG)
    /**
     * Set on resume and cleared on pause, so null means no activity can host a fragment right now.
     */
    private var foregroundActivity: AppCompatActivity? = null
    private var currentlyShownDialogEvent: ShowDialogEvent? = null
    /**
     * Only one show request can wait; a newer background show overwrites an older one.
     */
    private var dialogToBeShown: ShowDialogEvent? = null
    private var dialogShouldBeDismissed = false
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DismissDialogEvent) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        dismissDialog(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowDialogEvent) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        showDialog(event)
    }

    override fun onActivityResumed(activity: Activity) {
        foregroundActivity = activity as AppCompatActivity
        // The dismissal runs before the queued show so that the replayed dialog replaces the old
        // one and is not closed right after.
        if (dialogShouldBeDismissed) {
            dismissShownDialog()
            dialogShouldBeDismissed = false
        }
        if (hasDialogToBeShown()) {
            showDialog(dialogToBeShown!!)
            unsetDialogToBeShown()
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps a late pause from an old activity from clearing a newer
        // activity that has already resumed.
        if (activity === foregroundActivity) {
            foregroundActivity = null
        }
    }

    private fun dismissDialog(event: DismissDialogEvent) {
        logger.verbose(String.format("dismissDialog(event=[%s])", event))
        if (isActivityInForeground) {
            if (hasShownDialog() && event.matches(currentlyShownDialogEvent!!)) {
                dismissShownDialog()
            }
        } else {
            logger.verbose("Activity is in background. Queuing dialog dismissal...")
            // In the background, a dismissal first cancels a matching queued show. Only when
            // nothing is queued does it mark the shown dialog for closing on resume.
            if (hasDialogToBeShown()) {
                if (event.matches(dialogToBeShown!!)) {
                    unsetDialogToBeShown()
                }
            } else if (hasShownDialog() && event.matches(currentlyShownDialogEvent!!)) {
                dialogShouldBeDismissed = true
            }
        }
    }

    private fun dismissShownDialog() {
        val dialogFragment = shownDialogFragment
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss()
            // The fragment's onClose runs here too, so code-driven dismissal triggers the same
            // callback as the close button.
            dialogFragment.onClose()
        }
        unsetShownDialog()
    }

    /**
     * Flushes pending fragment transactions, such as an earlier show, so tag lookups find
     * fragments that were only just committed. An IllegalStateException is logged and ignored.
     */
    private fun executePendingTransactions() {
        val fragmentManager = fragmentManager
        try {
            fragmentManager.executePendingTransactions()
        } catch (e: IllegalStateException) {
            logger.verbose("FragmentManager.executePendingTransactions() threw IllegalStateException. This is expected behaviour if the method is called recursively and nothing to worry about.",
                e)
        }
    }

    private val fragmentManager: FragmentManager
        private get() = foregroundActivity!!.supportFragmentManager
    /**
     * Needs both a foreground activity and a current event, because the lookup uses the current
     * event's tag.
     */
    private val shownDialogFragment: BaseDialogFragment?
        private get() = fragmentManager.findFragmentByTag(currentlyShownDialogEvent!!.tag) as? BaseDialogFragment

    private fun hasDialogToBeShown(): Boolean {
        return dialogToBeShown != null
    }

    private fun hasShownDialog(): Boolean {
        return currentlyShownDialogEvent != null
    }

    private val isActivityInForeground: Boolean
        private get() = foregroundActivity != null

    private fun needsExplicitAutoClose(dialogEvent: ShowDialogEvent): Boolean {
        return dialogEvent.shouldAutoClose()
    }

    private fun showDialog(dialogEvent: ShowDialogEvent) {
        logger.verbose(String.format("showDialog(dialogEvent=[%s])", dialogEvent))
        if (isActivityInForeground) {
            executePendingTransactions()
            var keepExistingDialogFragment = true
            // The old fragment is kept only if it still exists and the new event says it uses the
            // same fragment; otherwise it is dismissed through its own dismiss event.
            if (hasShownDialog() && shownDialogFragment != null) {
                if (!currentlyShownDialogEvent!!.usesSameDialogFragment(dialogEvent)) {
                    dismissDialog(currentlyShownDialogEvent!!.dismissEvent)
                    keepExistingDialogFragment = false
                }
            } else {
                keepExistingDialogFragment = false
            }
            currentlyShownDialogEvent = dialogEvent
            // The lookup now uses the new event's tag, so a kept fragment is reused and a new one
            // is created only when none is found.
            val dialogFragment = shownDialogFragment ?: currentlyShownDialogEvent!!.newDialogFragment
            currentlyShownDialogEvent!!.prepareDialogFragment(dialogFragment)
            if (keepExistingDialogFragment && dialogFragment.isAdded) {
                dialogFragment.refreshViews()
            } else {
                // The show is deferred to a coroutine. If another event becomes current before it
                // runs, the identity check drops this show. If the activity has paused by then,
                // the event is queued instead of being shown.
                foregroundActivity!!.lifecycleScope.launch(Dispatchers.Main) {
                    if (currentlyShownDialogEvent === dialogEvent) {
                        if (isActivityInForeground) {
                            dialogFragment.show(fragmentManager, dialogEvent.tag)
                        } else {
                            // Shown on resume unless a dismissal or another show was queued meanwhile.
                            if (!dialogShouldBeDismissed && !hasDialogToBeShown()) {
                                dialogToBeShown = dialogEvent
                            }
                            dialogShouldBeDismissed = false
                            unsetShownDialog()
                        }
                    }
                }
            }
            if (needsExplicitAutoClose(dialogEvent)) {
                val dismissEvent = dialogEvent.dismissEvent
                // Scoped to the fragment's lifecycle, so the timer stops if the fragment is
                // destroyed. The posted event comes back through onEvent and closes only a dialog
                // it still matches.
                dialogFragment.lifecycleScope.launch(Dispatchers.Main) {
                    delay(AUTO_CLOSE_DELAY_MILLIS)
                    EventBusProvider.post(dismissEvent)
                }
            }
        } else {
            logger.verbose("Activity is in background. Queuing dialog...")
            // A background show marks any shown dialog for dismissal and replaces any queued
            // dialog, so on resume only the latest request appears.
            dialogShouldBeDismissed = hasShownDialog()
            dialogToBeShown = dialogEvent
        }
    }

    private fun unsetDialogToBeShown() {
        dialogToBeShown = null
    }

    private fun unsetShownDialog() {
        currentlyShownDialogEvent = null
    }

    /**
     * Undoes both registrations made by getInstance and init. It requires an existing instance,
     * and after it a new getInstance call creates a fresh handler.
     */
    fun destroyInstance() {
        EventBusProvider.unregister(internalInstance!!)
        registeredApplication?.unregisterActivityLifecycleCallbacks(internalInstance!!)
        registeredApplication = null
        internalInstance = null
    }

    companion object {
        private const val TAG = "DialogHandler"
        private var internalInstance: DialogHandler? = null
        private var registeredApplication: Application? = null

        /**
         * Creates the handler on first use and subscribes it to the event bus only then, so
         * repeated calls return the same subscribed instance.
         */
        fun getInstance(): DialogHandler {
            if (null == internalInstance) {
                internalInstance = DialogHandler()
                EventBusProvider.register(internalInstance!!)
            }
            return internalInstance!!
        }

        @JvmStatic
        fun init(application: Application) {
            // The application is stored so that destroyInstance can later unregister the lifecycle
            // callbacks from it.
            registeredApplication = application
            application.registerActivityLifecycleCallbacks(getInstance())
        }
    }
}
