/*
 * Lazily builds a single BlePdRepository on the first call to any getter and returns it under each
 * of four interface types. The test-only object can replace or clear that instance, and after a
 * clear the next getter call builds a fresh one.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services

import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import app.cache.notify.MacAddress

/**
 * Hands out one shared BlePdRepository behind four interface views, so every caller sees the same
 * PDs and the same selection.
 */
object BlePdRepositoryFactory {
    /**
     * Volatile, so the read outside the lock sees a fully built repository once another thread has
     * stored it.
     */
    @Volatile
    private var instance: BlePdRepository? = null

    private val genericRepository: BlePdRepository
        get() {
            // Double-checked locking, as in UsbPdRepositoryFactory.
            var repository = instance
            if (repository == null) {
                synchronized(BlePdRepositoryFactory::class.java) {
                    // Read again under the lock, because another thread may have built the
                    // repository after the first check. Building twice would hand callers
                    // different repositories.
                    repository = instance
                    if (repository == null) {
                        instance = BlePdRepository()
                        repository = instance
                    }
                }
            }

            return repository!!
        }

    @JvmStatic
    fun getModifiableRepository(): ModifiableRepository<MacAddress, BlePd> = genericRepository

    @JvmStatic
    fun getModifiableSelectionRepository(): ModifiableSelectionRepository<MacAddress, BlePd> = genericRepository

    @JvmStatic
    fun getRepository(): UnmodifiableRepository<MacAddress, BlePd> = genericRepository

    @JvmStatic
    fun getSelectionRepository(): UnmodifiableSelectionRepository<MacAddress, BlePd> = genericRepository

    object CallFromTestsOnly {
        @JvmStatic
        fun resetInstance() {
            BlePdRepositoryFactory.instance = null
        }

        @JvmStatic
        fun setInstance(instance: BlePdRepository?) {
            BlePdRepositoryFactory.instance = instance
        }
    }
}
