/*
 * Routes event-bus registration and posting through one EventBus.getDefault() instance, fetched
 * lazily and cached in a volatile field with double-checked locking.
 */
package com.assaabloy.stg.cliq.android.common.util;

import org.greenrobot.eventbus.EventBus;

// TODO: Consider introducing dependency injection to handle the EventBus instance instead.
public final class EventBusProvider {
	private static volatile EventBus eventBus;

	static EventBus get() {
		EventBus result = eventBus;

		if (result == null) {
			synchronized (EventBusProvider.class) {
				// Re-reads the field under the lock, so two threads that both pass the first check
				// fetch the bus only once.
				if ((result = eventBus) == null) {
					result = eventBus = EventBus.getDefault();
				}
			}
		}

		return result;
	}

	public static void register(final Object subscriber) {
		get().register(subscriber);
	}

	/**
	 * Checks first so a subscriber already on the bus is not registered again;
	 * unregisterIfRegistered mirrors this for removal.
	 */
	public static void registerIfNotRegistered(final Object subscriber) {
		final EventBus eventBus = get();
		if (!eventBus.isRegistered(subscriber)) {
			eventBus.register(subscriber);
		}
	}

	public static void unregister(final Object subscriber) {
		get().unregister(subscriber);
	}

	public static void unregisterIfRegistered(final Object subscriber) {
		final EventBus eventBus = get();
		if (eventBus.isRegistered(subscriber)) {
			eventBus.unregister(subscriber);
		}
	}

	public static void post(final Object event) {
		get().post(event);
	}
}
