/*
 * Runs backend service discovery for the connected key's system. init moves the work to a non-main
 * thread, which reads the key from the parent, turns its AA code and MKS name into an MksId and
 * starts the request. The object is itself the REST callback. onSuccess ignores the response and
 * succeeds, and onFailure fails with ERROR_BACKEND, passing the endpoint and HTTP code. BLE data
 * that arrives in the meantime is only logged.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.ThreadUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.backend.BackendException;
import com.assaabloy.stg.cliq.go.android.backend.RestCallback;
import com.assaabloy.stg.cliq.go.android.backend.remoteprogramming.RpConnection;
import com.assaabloy.stg.cliq.go.android.backend.remoteprogramming.RpConnectionFactory;
import com.assaabloy.stg.cliq.go.android.backend.remoteprogramming.RpDiscoveryResponse;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import app.key.MksId;
import app.key.MksName;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

import java.util.Locale;

public class PrepareRemoteUrlCache extends AbstractChildState implements RestCallback<RpDiscoveryResponse, BackendException>
{
	public static final String TAG = "PrepareRemoteUrlCache";
	private final Logger logger = new Logger(this, TAG);

	/**
	 * Error key formed from TAG, a dot and the constant name, the same pattern the other child
	 * states use for their keys.
	 */
	public static final String ERROR_BACKEND = TAG + '.' + "ERROR_BACKEND"; // (endpoint, httpResponseCode)

	public PrepareRemoteUrlCache(ParentState parentState, int childId)
	{
		super(parentState, childId);
	}

	@Override
	public void init()
	{
		// init returns at once, and the step finishes later when onSuccess or onFailure is called.
		ThreadUtil.runOnNonMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				prepareDirectoryServiceForSystem();
			}
		});
	}

	private void prepareDirectoryServiceForSystem()
	{
		// The parent must already hold a key; with a null key the getAaCode call below throws a
		// NullPointerException.
		CliqKey cliqKey = parentState.getKey();

		// get RP directory server for our system and prepare cache
		MksId mksId = new MksId(cliqKey.getAaCode(), MksName.of(cliqKey.getMksName().toString()));

		logger.debug(String.format(Locale.ROOT, "Preparing remote URL cache for system %s ...", mksId));

		RpConnection rpConnection = RpConnectionFactory.create();
		rpConnection.serviceDiscovery(mksId, this);
	}

	@Override
	public void handle(byte[] data)
	{
		// No BLE reply is expected in this step, so incoming data is only logged and the step goes
		// on waiting for the backend callback.
		logger.warning(String.format("Ignoring message %s", ByteUtil.toHexString(data)));
	}

	@Override
	public void onSuccess(RpDiscoveryResponse result)
	{
		logger.debug("Remote URL cache preparation complete.");
		succeed();
	}

	@Override
	public void onFailure(BackendException error)
	{
		logger.debug("Remote URL cache preparation failed.");
		fail(ERROR_BACKEND, error.getEndpoint(), error.getHttpResponseCode());
	}
}
