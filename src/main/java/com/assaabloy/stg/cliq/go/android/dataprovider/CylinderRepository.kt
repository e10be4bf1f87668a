/*
 * Keeps an in-memory cache of cylinders fetched through a CwmConnection, keyed by uuid in a
 * ConcurrentHashMap. refreshAll replaces the whole cache from the server and stamps
 * lastRefreshedDateInMillis, and refreshAllIfNeeded calls it only once that stamp is more than a
 * minute old. refresh and update replace single entries with what the server returns. Readers look
 * entries up either by uuid or by matching aaCode, mksName, gr and uid, and get back createCopy
 * results instead of the stored objects. A RestException from the server is logged and rethrown as
 * GetCylindersException or UpdateCylinderException, carrying an ErrorCode mapped from the HTTP
 * status.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider

import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnection
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import client.backend.RestException
import app.key.CliqIdentity
import app.platform.Clock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Administration: Repository holding the Cylinders fetched from CWM.
 */
object CylinderRepository : Repository<CylinderDto> {

    private val logger = Logger(this, TAG)
    /**
     * Time of the last successful refreshAll, in Clock milliseconds; it starts at 0, so the first
     * refreshAllIfNeeded fetches whenever the clock reads above 60000.
     */
    var lastRefreshedDateInMillis: Long = 0
    /**
     * Public and mutable, so the connection can be replaced; every fetch and update in this object
     * goes through whatever instance is set here at call time.
     */
    var cwmConnection: CwmConnection =
            CwmConnectionFactory.create()

    /**
     * Cache keyed by cylinder uuid; the concurrent map lets lookups iterate while refreshes write
     * from other threads.
     */
    private val cylinders = ConcurrentHashMap<String, CylinderDto>()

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

    // Names are compared without leading and trailing spaces and control characters
    private fun isSame(cylinder: CylinderDto, aaCode: Int, mksName: String, gr: Int, uid: Int): Boolean
            = (uid == cylinder.uid &&
            gr == cylinder.gr &&
            aaCode == cylinder.aaCode &&
            mksName.trim { it <= ' ' } == cylinder.mksName.trim { it <= ' ' })

    //--------------------------------------------------------------------------
    // [Public methods] ...............................................................
    //--------------------------------------------------------------------------

    override fun clear() {

        logger.debug("clear()")
        cylinders.clear()
    }

    override operator fun get(aaCode: Int, mksName: String, gr: Int, uid: Int): CylinderDto? {

        logger.debug(String.format(Locale.ROOT, "get(aaCode=[%d], mksName=[%s], gr=[%d], uid=[%d])", aaCode, mksName, gr, uid))

        // Scans every cached cylinder and the first match wins; names match after trimming every
        // character up to space, so " Site\t" equals "Site". No match gives null.
        return cylinders.values.find { isSame(it, aaCode, mksName, gr, uid) }?.createCopy()
    }

    /**
     * A null identity gives null; otherwise the identity's mksName name is used as the string to
     * match.
     */
    override fun get(cliqIdentity: CliqIdentity?): CylinderDto? =
            cliqIdentity?.let { get(aaCode=cliqIdentity.aaCode, mksName=cliqIdentity.mksName.name, gr=cliqIdentity.gr, uid=cliqIdentity.uid) }

    override operator fun get(uuid: String?): CylinderDto? {

        logger.debug(String.format("get(uuid=[%s])", uuid))

        // A null uuid and an uncached uuid both give null.
        return uuid?.let { cylinders[it]?.createCopy() }
    }

    override fun list(): List<CylinderDto> {

        logger.debug("list()")

        var clonedCylinders = ArrayList<CylinderDto>(cylinders.size)
        // Each entry is passed through createCopy, so the list holds those results rather than the
        // cached objects.
        cylinders.forEach { (_, cylinder) -> clonedCylinders.add(cylinder.createCopy()) }
        return clonedCylinders
    }

    override fun map(): Map<String, CylinderDto> {

        logger.debug("map()")

        // Same keys as the cache, each value replaced by its createCopy result.
        var clonedCylinders = ConcurrentHashMap<String, CylinderDto>(cylinders.size)
        cylinders.forEach { (key, cylinder) -> clonedCylinders[key] = cylinder.createCopy() }
        return clonedCylinders
    }

    override fun refresh(aaCode: Int, mksName: String, gr: Int, uid: Int) {

        logger.debug(String.format(Locale.ROOT, "refresh(aaCode=[%d], mksName=[%s], gr=[%d], uid=[%d])", aaCode, mksName, gr, uid))

        try {
            // The uuid comes from the entry nullSafeGet returns for the four identity fields, so
            // the refetch is driven by what is already cached here.
            val cylinder = cwmConnection.getCylinder(nullSafeGet(aaCode, mksName, gr, uid).uuid)
            cylinders[cylinder!!.uuid] = cylinder;
        }
        catch (e: RestException) {

            logger.warning(e.message, e)
            // The HTTP status of the failed call is mapped to an ErrorCode, so callers see a
            // data-provider exception instead of the REST one.
            throw GetCylindersException(ErrorCode.fromHttpResponseCode(e.httpResponseCode), e)
        }
    }

    @Throws(GetCylindersException::class)
    override fun refreshAll() {

        logger.debug("refreshAll()")

        // Fetch all the Cylinders from CWM
        var createdCylinders: List<CylinderDto>
        // The cache is cleared only after the fetch succeeds, so a failed fetch leaves the
        // previous cylinders and timestamp in place.
        try {
            createdCylinders = cwmConnection.getCylinders()
        }
        catch (e: RestException) {

            logger.warning(e.message, e)
            throw GetCylindersException(ErrorCode.fromHttpResponseCode(e.httpResponseCode), e)
        }

        cylinders.clear()

        // Add all the fetched cylinders to the repo
        createdCylinders.asIterable().forEach { cylinder -> cylinders[cylinder.uuid] = cylinder }

        // Stamped after the new entries are stored; refreshAllIfNeeded measures staleness against
        // this value.
        lastRefreshedDateInMillis = Clock.currentMillis()
    }

    @Throws(GetCylindersException::class)
    override fun refreshAllIfNeeded() {

        logger.debug("refreshAllIfNeeded()")

        // Strictly greater: with the last refresh at 1000 ms, a clock of 61000 (difference 60000)
        // skips the fetch while 61001 triggers it.
        if (Clock.currentMillis() - lastRefreshedDateInMillis > REFRESH_THRESHOLD_IN_MILLIS) {
            refreshAll()
        }
    }

    override fun update(updatedCylinder: CylinderDto) {

        logger.debug(String.format("update(updateCylinder=[%s])", updatedCylinder))

        try {
            // The cylinder returned by the server, not the argument, is stored under its uuid; if
            // the call throws, the cache is left unchanged.
            cwmConnection.updateCylinder(updatedCylinder)!!.let { cylinders [it.uuid] = it }
        }
        catch (e: RestException) {

            logger.warning(e.message, e)
            throw UpdateCylinderException(ErrorCode.fromHttpResponseCode(e.httpResponseCode), e)
        }
    }

    //--------------------------------------------------------------------------
    // [Private constants] ...............................................................
    //--------------------------------------------------------------------------

    private const val TAG: String = "CylinderRepository"
}
