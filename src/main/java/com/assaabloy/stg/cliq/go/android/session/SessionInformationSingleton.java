/*
 * Holds the current SessionInfo for the whole process: initialize stores it, deinitialize clears
 * it, and the getters read through to it. When no session is stored, each getter posts a
 * LogoutRequest on the event bus and returns a fallback value instead of failing, so callers keep
 * running while the logout is requested. isInitialized lets callers test for a session without
 * posting that request.
 */
package com.assaabloy.stg.cliq.go.android.session;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;
import java.util.TimeZone;

/**
 * Singleton that keeps information about current session.
 */
public final class SessionInformationSingleton
{
	public static final String TAG = "SessionInformationSingl";
	private static SessionInformationSingleton instance;
	private final EventBus eventBus;
	/**
	 * Volatile so that a session stored or cleared on one thread is seen by getters on other
	 * threads.
	 */
	private volatile SessionInfo sessionInfo;


	private SessionInformationSingleton(EventBus eventBus)
	{
		this.eventBus = eventBus;
	}


	public static synchronized SessionInformationSingleton getInstance()
	{
		if (instance == null)
		{
			// Created lazily on the first call, under the class lock, and bound to the default
			// EventBus.
			instance = new SessionInformationSingleton(EventBus.getDefault());
		}

		return instance;
	}


	public void deinitialize()
	{
		sessionInfo = null;
	}


	public int getAaCode()
	{
		if (sessionInfo == null)
		{
			eventBus.post(new LogoutRequest());
			//return default
			return -1;
		}
		else
		{
			return sessionInfo.getAaCode();
		}
	}


	public String getDisplayName()
	{
		if (sessionInfo == null)
		{
			eventBus.post(new LogoutRequest());
			//return default
			return "";
		}
		else
		{
			return sessionInfo.getDisplayName();
		}
	}


	public Date getLastValidActivationDate()
	{
		if (sessionInfo == null)
		{
			eventBus.post(new LogoutRequest());
			//return default
			return new Date(0);
		}
		else
		{
			return sessionInfo.getLastValidActivationDate();
		}
	}


	public String getMksName()
	{
		if (sessionInfo == null)
		{
			eventBus.post(new LogoutRequest());
			//return default
			return "";
		}
		else
		{
			return sessionInfo.getMksName();
		}
	}


	public TimeZone getMksTimeZone()
	{
		if (sessionInfo == null)
		{
			eventBus.post(new LogoutRequest());
			//return default
			return TimeZone.getDefault();
		}
		else
		{
			return sessionInfo.getMksTimeZone();
		}
	}


	public void initialize(SessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}


	public boolean isInitialized()
	{
		return sessionInfo != null;
	}


	public static final class CallFromTestsOnly
	{
		private CallFromTestsOnly() {
		}


		public static void create(EventBus eventBus)
		{
			// Replaces any existing instance and drops its stored session, so a test can watch the
			// LogoutRequests posted on its own bus.
			instance = new SessionInformationSingleton(eventBus);
		}
	}
}
