/*
 * Caches keys fetched through a CwmConnection in a ConcurrentHashMap keyed by uuid, mirroring the
 * cylinder cache but with two ties to CylinderRepository. Every key stored by refresh, refreshAll
 * or update first gets updateTransientField with the current cylinder list, so cylinders should be
 * loaded before keys for that data to be current. update also compares the incoming key with the
 * cached one: when a blocked key becomes unblocked, the cylinders selected by
 * IsAffectedByUnblockingKey are refreshed before the key is sent to the server. Lookups return
 * createCopy results, and REST failures are rethrown as GetKeysException or UpdateKeyException
 * with an ErrorCode from the HTTP status.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider

import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnection
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsAffectedByUnblockingKey
import client.backend.RestException
import app.key.CliqIdentity
import app.platform.Clock
import org.apache.commons.collections4.CollectionUtils
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Administration: Repository holding the Keys fetched from CWM.
 */
object KeyRepository : Repository<KeyDto> {

    private val logger = Logger(this, TAG)
    /**
     * Time of the last successful refreshAll; starting at 0 makes the first refreshAllIfNeeded
     * fetch once the clock reads above 60000.
     */
    var lastRefreshedDateInMillis: Long = 0
    /**
     * Mutable so the connection can be replaced; each server call reads it at call time.
     */
    var cwmConnection: CwmConnection =
            CwmConnectionFactory.create()

    private val keys = ConcurrentHashMap<String, KeyDto>()

    //--------------------------------------------------------------------------
    // [Public constants] ...............................................................
    //--------------------------------------------------------------------------

    /**
     * If the time elapsed between the latest refresh were all items were fetched from CWM are older
     * than this constant value then they will be fetched again if needed.
     */
    const val REFRESH_THRESHOLD_IN_MILLIS: Long = 60 * 1000

    //--------------------------------------------------------------------------
    // [Private methods] ...............................................................
    //--------------------------------------------------------------------------

    private fun isKeyAboutToBeUnblocked(updatedKey: KeyDto, oldKey: KeyDto?): Boolean
            = (oldKey?.isBlocked ?:false && !updatedKey.isBlocked)

    // Names are compared without leading and trailing spaces and control characters
    private fun isSame(key: KeyDto, aaCode: Int, mksName: String, gr: Int, uid: Int): Boolean
            = (uid.equals(key.uid) &&
            gr.equals(key.gr) &&
            aaCode.equals(key.aaCode) &&
            mksName.trim { it <= ' ' } == key.mksName.trim { it <= ' ' })

    /**
     * Filters the repository's list() with IsAffectedByUnblockingKey for the given key uuid and
     * refreshes each selected cylinder one by one; an exception from any refresh stops the loop
     * and propagates to update.
     */
    private fun refreshCylindersAffectedByKeyUnblock(keyUuid: String, cylindersRepository: Repository<CylinderDto>) {

        CollectionUtils.select(cylindersRepository.list(), IsAffectedByUnblockingKey(keyUuid)).forEach { cylinder ->
            cylindersRepository.refresh(cylinder.aaCode, cylinder.mksName, cylinder.gr, cylinder.uid)
        }
    }


    //--------------------------------------------------------------------------
    // [Public methods] ...............................................................
    //--------------------------------------------------------------------------

    override fun clear() {

        logger.debug("clear()")
        keys.clear()
    }

    override operator fun get(aaCode: Int, mksName: String, gr: Int, uid: Int): KeyDto? {

        logger.debug(String.format(Locale.ROOT, "get(aaCode=[%d], mksName=[%s], gr=[%d], uid=[%d])", aaCode, mksName, gr, uid))

        // The first cached key matching all four identity fields wins; mksName is compared after
        // trimming characters up to space from both ends. No match gives null.
        return keys.values.find { isSame(it, aaCode, mksName, gr, uid) }?.createCopy()
    }

    /**
     * A null identity gives null; otherwise the identity's mksName name is the string matched.
     */
    override fun get(cliqIdentity: CliqIdentity?): KeyDto? =
            cliqIdentity?.let { get(aaCode=cliqIdentity.aaCode, mksName=cliqIdentity.mksName.name, gr=cliqIdentity.gr, uid=cliqIdentity.uid) }

    override operator fun get(uuid: String?): KeyDto? {

        logger.debug(String.format("get(uuid=[%s])", uuid))

        // A null or uncached uuid gives null.
        return uuid?.let { keys[uuid]?.createCopy() }
    }

    override fun list(): List<KeyDto> {

        logger.debug("list()")

        var clonedKeys = ArrayList<KeyDto>(keys.size)
        keys.forEach { (_, key) -> clonedKeys.add(key.createCopy()) }
        return clonedKeys
    }

    override fun map(): Map<String, KeyDto> {

        logger.debug("map()")

        var clonedKeys = ConcurrentHashMap<String, KeyDto>(keys.size)
        keys.forEach { (key, value) -> clonedKeys[key] = value.createCopy() }
        return clonedKeys
    }

    override fun refresh(aaCode: Int, mksName: String, gr: Int, uid: Int) {

        logger.debug(String.format(Locale.ROOT, "refresh(aaCode=[%d], mksName=[%s], gr=[%d], uid=[%d])", aaCode, mksName, gr, uid))

        try {
            get(aaCode, mksName, gr, uid)?.let {
                // A key that is not already cached is skipped without error, because get returns
                // null; a cached one is refetched by its uuid.
                val key = cwmConnection.getKey(it.uuid)!!
                // Reads CylinderRepository's list at this moment, so the transient data reflects
                // the cylinders as currently cached.
                key.updateTransientField(CylinderRepository.list())
                keys[key.uuid] = key
            }
        }
        catch (e: RestException) {

            logger.warning(e.message, e)
            throw GetKeysException(ErrorCode.fromHttpResponseCode(e.httpResponseCode), e)
        }
    }

    @Throws(GetKeysException::class)
    override fun refreshAll() {

        logger.debug("refreshAll()")

        // Fetch all the keys from CWM
        var createdKeys: List<KeyDto>
        try {
            createdKeys = cwmConnection.getKeys()
        }
        catch (e: RestException) {

            logger.warning(e.message, e)
            throw GetKeysException(ErrorCode.fromHttpResponseCode(e.httpResponseCode), e)
        }

        // Cleared only after getKeys succeeds, so a failed fetch keeps the old keys and timestamp.
        keys.clear()

        // Read once for the whole batch rather than once per key.
        var cylinders = CylinderRepository.list()

        // Add all the fetched keys to the repo
        createdKeys.asIterable().forEach { key ->
            key.updateTransientField(cylinders)
            keys[key.uuid] = key
        }

        // Set only on success; refreshAllIfNeeded refreshes again once more than 60000 ms have
        // passed since this value.
        lastRefreshedDateInMillis = Clock.currentMillis()
    }

    @Throws(GetKeysException::class)
    override fun refreshAllIfNeeded() {

        logger.debug("refreshAllIfNeeded()")

        // Strict comparison: a difference of exactly 60000 ms does not refresh, while 60001 does.
        if (Clock.currentMillis() - lastRefreshedDateInMillis > REFRESH_THRESHOLD_IN_MILLIS) {
            refreshAll()
        }
    }

    override fun update(updatedKey: KeyDto) {

        logger.debug(String.format("update(updatedKey=[%s])", updatedKey))

        var cylindersRepository = CylinderRepository
        // The cached instance, not a copy, is read before anything changes; it is null when the
        // key is not cached yet.
        var oldKey = if(keys.containsKey(updatedKey.uuid)) keys[updatedKey.uuid] else null

        try {
            // True only when the cached key is blocked and the incoming one is not; an uncached
            // key (oldKey null) counts as not blocked, so no cylinders are refreshed.
            if (isKeyAboutToBeUnblocked(updatedKey, oldKey)) {
                // Runs before the server update, so affected cylinders are already refreshed even
                // if updateKey later fails.
                refreshCylindersAffectedByKeyUnblock(oldKey!!.uuid, cylindersRepository)
            }
        } catch (e: DataProviderException) {
            logger.warning(e.message, e)
            // Keeps the ErrorCode carried by the DataProviderException instead of mapping an HTTP
            // status.
            throw UpdateKeyException(e.errorCode, e)
        }

        try {
            // The key returned by the server is stored, after its transient field is filled from
            // the cylinder list that may just have been refreshed above.
            cwmConnection.updateKey(updatedKey)!!.let {
                it.updateTransientField(cylindersRepository.list())
                keys[it.uuid] = it
            }
        }
        catch (e: RestException) {

            logger.warning(e.message, e)
            // Failures of the update call itself are mapped from the HTTP status, and the cache
            // keeps the old key.
            throw UpdateKeyException(ErrorCode.fromHttpResponseCode(e.httpResponseCode), e)
        }
    }

    //--------------------------------------------------------------------------
    // [Private constants] ...............................................................
    //--------------------------------------------------------------------------

    private const val TAG: String = "KeyRepository"
}
