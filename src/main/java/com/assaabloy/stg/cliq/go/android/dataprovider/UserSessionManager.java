/*
 * Session operations: checking version compatibility, listing the account's authorization systems
 * through a clearable cache, and logging in to or out of a chosen system. Each call reports
 * failure through its own checked exception.
 */
package com.assaabloy.stg.cliq.go.android.dataprovider;

import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;
import com.assaabloy.stg.cliq.go.android.domain.session.SystemAndPasswordDto;

import java.util.List;

public interface UserSessionManager {

    void clearSystemsCache();

    boolean checkVersionCompatibility() throws CheckVersionCompatibilityException;

    List<AuthorizationSystemDto> getSystemsForAccount() throws GetSystemsAccountException;

    void login(AuthorizationSystemDto selectedSystem, SystemAndPasswordDto systemAndPasswordDto) throws LoginException;

    void logout() throws LogoutException;
}
