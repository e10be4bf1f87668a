package com.assaabloy.stg.cliq.go.android.domain.log

import org.jetbrains.annotations.TestOnly
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide counters, one per class name, shared by every Logger.
 */
object ClassCounters {

    private val COUNTERS = ConcurrentHashMap<String, AtomicInteger>()
    private val COUNTERS_LOCK = Any()

    @JvmStatic
    fun <T> getClassName(clazz: Class<T>): String {
        var targetClazz: Class<*> = clazz

        // Anonymous classes get names such as Outer$1, so they are counted under their superclass
        // or their single interface. For example, an anonymous Runnable is counted as
        // java.lang.Runnable.
        if (clazz.isAnonymousClass) {
            val superClazz = clazz.superclass
            targetClazz = if (superClazz != null && superClazz != Any::class.java) {
                superClazz
            } else {
                // if anonymous class does not extend any Java class
                // then it must be implementing an interface
                // and there is always a single interface by definition
                clazz.interfaces.getOrElse(0) { Any::class.java }
            }
        }

        return targetClazz.name
    }

    @JvmStatic
    fun <T> incrementCount(clazz: Class<T>): Int {
        val className = getClassName(clazz)
        val counter = synchronized(COUNTERS_LOCK) {
            COUNTERS.getOrPut(className) { AtomicInteger(0) }
        }

        // Returns the value after incrementing, so the first instance of a class gets 1. That
        // meets the rule in createInstanceLoggerData that the count must be greater than 0.
        return counter.incrementAndGet()
    }

    //region Test Functions - Please use them *only* in tests.

    @TestOnly
    object CallFromTestsOnly {

        @JvmStatic
        fun clearCounters() {
            COUNTERS.clear()
        }
    }

    //endregion Test Functions
}
