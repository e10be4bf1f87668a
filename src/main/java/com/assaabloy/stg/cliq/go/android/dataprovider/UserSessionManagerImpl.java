/*
 * Implements the session operations by delegating each one to a CwmConnection. Every RestException
 * becomes the matching checked exception, with an ErrorCode chosen from the HTTP response code and
 * the RestException passed as the cause. The account's system list is cached in memory behind a
 * read-write lock. getSystemsForAccount returns a copy of the cache when it holds entries, and
 * otherwise loads from the server under the write lock. clearSystemsCache empties the cache so
 * that the next call fetches again.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnection;
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.session.SystemAndPasswordDto;

import app.key.MksName;
import client.backend.RestException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class UserSessionManagerImpl implements UserSessionManager {

    public static final String TAG = "UserSessionManagerImpl";

    private final Logger logger = new Logger(this, TAG);

    private final CwmConnection cwmConnection;
    /**
     * Filled only by getSystemsForAccount and emptied only by clearSystemsCache; each access holds
     * one of the two locks below.
     */
    private final List<AuthorizationSystemDto> systemsCache;
    /**
     * Both locks come from one ReentrantReadWriteLock, so readers can run together but a writer
     * excludes everyone else.
     */
    private final ReentrantReadWriteLock.ReadLock cacheReadLock;
    private final ReentrantReadWriteLock.WriteLock cacheWriteLock;

    UserSessionManagerImpl(CwmConnection cwmConnection) {

        this.cwmConnection = cwmConnection;
        systemsCache = new ArrayList<>();

        ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
        cacheReadLock = cacheLock.readLock();
        cacheWriteLock = cacheLock.writeLock();
    }

    private List<AuthorizationSystemDto> getSystemsForAccountFromServer() throws GetSystemsAccountException {

        try {
            return cwmConnection.getSystems();
        } catch (RestException e) {
            throw new GetSystemsAccountException(ErrorCode.fromHttpResponseCode(e.getHttpResponseCode()), e);
        }
    }

    @Override
    public boolean checkVersionCompatibility() throws CheckVersionCompatibilityException {

        logger.debug("checkVersionCompatibility()");
        try {
            return cwmConnection.checkVersionCompatibility();
        } catch (RestException e) {
            throw new CheckVersionCompatibilityException(ErrorCode.fromHttpResponseCode(e.getHttpResponseCode()), e);
        }
    }

    @Override
    public void clearSystemsCache() {

        cacheWriteLock.lock();
        try {
            systemsCache.clear();
        } finally {
            cacheWriteLock.unlock();
        }
    }

    @Override
    public List<AuthorizationSystemDto> getSystemsForAccount() throws GetSystemsAccountException {

        logger.debug("getSystemsForAccount()");

        cacheReadLock.lock();
        List<AuthorizationSystemDto> systems;
        try {
            // The copy is taken under the read lock so the caller can iterate it after release
            // without racing a clear or a load.
            systems = new ArrayList<>(systemsCache);
        } finally {
            // The read lock must be released before the write lock is taken below, because
            // ReentrantReadWriteLock cannot upgrade a held read lock and would block forever.
            cacheReadLock.unlock();
        }

        // An empty cache counts as not loaded. If the server returns no systems, the cache stays
        // empty and every later call asks the server again.
        if (systems.isEmpty()) {

            // Re-check under the write lock so only one caller loads from the server
            cacheWriteLock.lock();
            try {
                // Another thread may have filled the cache between this thread releasing the read
                // lock and taking the write lock; its data is then reused.
                if (systemsCache.isEmpty()) {
                    // The server call runs while the write lock is held, so other callers wait
                    // until it returns or throws. If it throws, the cache stays empty and the next
                    // call retries.
                    systems = getSystemsForAccountFromServer();
                    systemsCache.addAll(systems);
                } else {
                    systems = new ArrayList<>(systemsCache);
                }
            } finally {
                cacheWriteLock.unlock();
            }
        }
        return systems;
    }

    @Override
    public void login(AuthorizationSystemDto selectedSystem, SystemAndPasswordDto systemAndPasswordDto) throws LoginException {

        logger.debug(String.format("login(system=[%s])", selectedSystem));
        try {
            // The system's MKS name string is wrapped into an MksName and passed with the AA code
            // and the SystemAndPasswordDto.
            cwmConnection.login(selectedSystem.getAaCode(), MksName.of(selectedSystem.getMksName()), systemAndPasswordDto);
        } catch (RestException e) {
            throw new LoginException(ErrorCode.fromHttpResponseCode(e.getHttpResponseCode()), e);
        }
    }

    @Override
    public void logout() throws LogoutException {

        logger.debug("logout()");

        try {
            cwmConnection.logout();
        } catch (RestException e) {
            throw new LogoutException(ErrorCode.fromHttpResponseCode(e.getHttpResponseCode()), e);
        }
    }
}
