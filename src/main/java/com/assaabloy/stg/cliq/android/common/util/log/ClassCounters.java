/*
 * Keeps one running counter per class name, so each new Logger gets a per-class sequence number
 * starting at 1. Anonymous classes are counted under their superclass, or under their first
 * interface, so they share a counter with it.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ClassCounters {
    private static final Map<String, AtomicInteger> COUNTERS = new ConcurrentHashMap<>();
    private static final Object COUNTERS_LOCK = new Object();

    static <T> Integer incrementCount(Class<T> clazz) {
        String className = getClassName(clazz);
        AtomicInteger classInstanceCounter = COUNTERS.get(className);
        // Double-checked creation: the lock is taken only the first time a name is seen. The
        // second lookup stops two racing threads from each installing a separate counter and
        // losing counts.
        if (classInstanceCounter == null) {
            Object lock;
            lock = COUNTERS_LOCK;
            synchronized (lock) {
                classInstanceCounter = COUNTERS.get(className);
                if (classInstanceCounter == null) {
                    classInstanceCounter = new AtomicInteger(0);
                    COUNTERS.put(className, classInstanceCounter);
                }
            }
        }
        return classInstanceCounter.incrementAndGet();
    }

    static <T> String getClassName(Class<T> clazz) {
        Class<?> namedClazz;
        // For example, an anonymous subclass of Thread is counted as java.lang.Thread, and an
        // anonymous Object implementing Runnable as java.lang.Runnable.
        if (clazz.isAnonymousClass()) {
            Class<?> superClazz = clazz.getSuperclass();
            if (superClazz != null && !superClazz.equals(Object.class)) {
                namedClazz = superClazz;
            } else {
                Class<?>[] interfaces = clazz.getInterfaces();
                if (interfaces.length > 0) {
                    namedClazz = interfaces[0];
                } else {
                    namedClazz = Object.class;
                }
            }
        } else {
            namedClazz = clazz;
        }
        return namedClazz.getName();
    }
}
