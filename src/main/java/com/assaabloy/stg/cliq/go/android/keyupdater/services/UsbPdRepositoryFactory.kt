/*
 * Lazily creates one shared UsbPdRepository with double-checked locking and hands it out through
 * three interfaces, so writers and readers work on the same map. The test hooks replace or clear
 * the held instance, and after a reset the next getter call builds a fresh, empty repository.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services

import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository

object UsbPdRepositoryFactory {
    /**
     * Volatile so that a thread reading a non-null value outside the lock sees a fully built
     * repository.
     */
    @Volatile
    private var instance: UsbPdRepository? = null

    private val genericRepository: UsbPdRepository
        get() {
            // The fast path reads the field once without locking. The second read inside the lock
            // stops two threads that both saw null from each creating an instance.
            var repository = instance
            if (repository == null) {
                synchronized(UsbPdRepositoryFactory::class.java) {
                    repository = instance
                    if (repository == null) {
                        instance = UsbPdRepository()
                        repository = instance
                    }
                }
            }

            return repository!!
        }

    @JvmStatic
    fun getModifiableRepository(): ModifiableRepository<String, UsbPd> = genericRepository

    @JvmStatic
    fun getRepository(): UnmodifiableRepository<String, UsbPd> = genericRepository

    @JvmStatic
    fun getSelectionRepository(): UnmodifiableSelectionRepository<String, UsbPd> = genericRepository

    object CallFromTestsOnly {
        @JvmStatic
        fun resetInstance() {
            UsbPdRepositoryFactory.instance = null
        }

        @JvmStatic
        fun setInstance(instance: UsbPdRepository?) {
            UsbPdRepositoryFactory.instance = instance
        }
    }
}
