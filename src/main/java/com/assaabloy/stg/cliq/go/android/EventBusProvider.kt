package com.assaabloy.stg.cliq.go.android

import org.greenrobot.eventbus.EventBus

object EventBusProvider {

    @Volatile
    private var eventBus: EventBus? = null

    /**
     * Returns the default [EventBus] instance,
     * synchronized default [EventBus] singleton instance with double-check.
     *
     * @return default [EventBus] instances
     */
    @JvmStatic
    fun get(): EventBus {
        // The first check runs without the lock. @Volatile makes a write from another thread
        // visible, so the lock is only taken until the bus is set.
        if (eventBus == null) {
            synchronized(EventBusProvider::class.java) {
                if (eventBus == null) {
                    eventBus = EventBus.getDefault()
                }
            }
        }
        return eventBus!!
    }

    /**
     * Helper method for convenience
     *
     * @param event Event
     */
    @JvmStatic
    fun post(event: Any) {
        this.get().post(event)
    }

    /**
     * Helper method for convenience
     *
     * @param subscriber Subscriber
     */
    @JvmStatic
    fun register(subscriber: Any) {
        this.get().register(subscriber)
    }

    /**
     * Helper method for convenience
     *
     * @param subscriber Subscriber
     */
    @JvmStatic
    fun registerIfNotRegistered(subscriber: Any) = with(this.get()) {
        // EventBus rejects registering the same subscriber twice, so this check makes repeated
        // calls harmless.
        if (!isRegistered(subscriber)) {
            register(subscriber)
        }
    }

    /**
     * Helper method for convenience
     *
     * @param subscriber Subscriber
     */
    @JvmStatic
    fun unregister(subscriber: Any) {
        get().unregister(subscriber)
    }

    /**
     * Helper method for convenience
     *
     * @param subscriber Subscriber
     */
    @JvmStatic
    fun unregisterIfRegistered(subscriber: Any) = with(this.get()) {
        // For a subscriber that is not registered, this does nothing.
        if (isRegistered(subscriber)) {
            unregister(subscriber)
        }
    }

    /**
     * Helper object for calling from Instrumentation Tests only! Do not use this in production code!
     */
    object CallFromTestsOnly {

        @JvmStatic
        fun getEventBus(): EventBus? {
            return EventBusProvider.eventBus
        }

        @JvmStatic
        fun setEventBus(eventBus: EventBus) {
            // Replaces the bus for every later caller. Subscribers registered on the previous bus
            // stay on it.
            EventBusProvider.eventBus = eventBus
        }

        @JvmStatic
        fun resetEventBus() {
            // The next get() falls back to EventBus.getDefault().
            EventBusProvider.eventBus = null
        }
    }
}
