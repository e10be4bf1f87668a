package app.cache.notify

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.function.Consumer
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores listeners and posts notifications in the correct thread.
 *
 * @param backgroundThreadHandler The handler on which the queued listeners are notified.
 * @param allowGarbageCollector If true, the weak listeners are kept in a map with weakly held keys.
 */
open class NotifyingCache<I, L>(private val backgroundThreadHandler: Handler, allowGarbageCollector: Boolean) {
    /**
     * Weak listeners are always notified on the main thread, whatever thread calls dispatch.
     */
    private val mainHandler: Handler = Handler(
        Looper.getMainLooper()
    )

    /**
     * Listeners, that can be garbage collected.
     */
    private val weakEntries: MutableMap<I, WeakReference<L>> =
        if (allowGarbageCollector) Collections.synchronizedMap(
            WeakHashMap()
        ) else ConcurrentHashMap()
    /**
     * Listeners, that need to be called on the background thread.
     */
    private val queuedEntries: MutableMap<I, L> = ConcurrentHashMap()
    /**
     * Listeners, that need to be called immediately on the same thread.
     */
    private val immediateEntries: MutableMap<I, L> = ConcurrentHashMap()

    /**
     * Dispatches all notifications on their correct threads around the same time.
     */
    fun dispatch(notification: Consumer<L>) {
        // The map is read only when the posted block runs, so listeners put or removed in between
        // are included or skipped.
        if(weakEntries.isNotEmpty()) {
            //Can be disposed so call it from the queue.
            mainHandler.post {
                dispatchToLive(
                    weakEntries,
                    notification
                )
            }
        }

        if(queuedEntries.isNotEmpty()) {
            //Notify all listeners on the background handler.
            backgroundThreadHandler.post {
                notifyListeners(
                    queuedEntries,
                    notification
                )
            }
        }

        //Notify all listeners on the current thread.
        notifyListeners(
            immediateEntries,
            notification
        )
    }

    fun putQueued(key: I, listener: L) {
        queuedEntries.put(key, listener)
    }

    fun putImmediate(key: I, listener: L) {
        immediateEntries.put(key, listener)
    }

    fun putWeak(key: I, listener: L) {
        weakEntries.put(key, WeakReference(listener))
    }

    fun removeQueued(key: I) {
        queuedEntries.remove(key)
    }

    fun removeImmediate(key: I) {
        immediateEntries.remove(key)
    }

    fun removeWeak(key: I) {
        weakEntries.remove(key)
    }

    companion object {
        /**
         * Shared handler whose runnables run on one background thread.
         */
        @JvmField
        val backgroundHandler: Handler =
            BackgroundThreadHandler.getOrCreateInstance()

        //Notifies the live.
        private fun <I, L : Any?> dispatchToLive(
            listeners: Map<I, WeakReference<L>>,
            notification: Consumer<L>
        ) {
            //Copy the references first, so the map may change while the listeners are notified.
            for (reference in listeners.values.toTypedArray()) {
                // A cleared listener is skipped but its entry stays in the map.
                val listener = reference.get() ?: continue
                notifyListener(
                    listener,
                    notification
                )
            }
        }

        private fun <I, L> notifyListeners(listeners: Map<I, L>, notification: Consumer<L>) {
            for (listener in listeners.values.toList()) {
                notifyListener(listener, notification)
            }
        }

        private fun <L> notifyListener(listener: L, notification: Consumer<L>) {
            try {
                notification.accept(listener)
            } catch (e: RuntimeException) {
                Log.e("NotifyingCache", "Listener failed during notification", e)
            }
        }
    }
}
