/*
 * Asks the PD for its firmware version with the PD version request and hands the version to the
 * parent as a NOTIFY_PD_FIRMWARE notification instead of storing it. An OK ReqVer reply sends the
 * notification and then succeeds. A reply saying the command is not supported succeeds without a
 * notification. Any other ReqVer status fails, and messages of other types are logged and ignored.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqMessage;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.ReqVerCliqMessage;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

import org.apache.commons.lang3.Validate;

public class ReadPdFirmware extends AbstractChildState
{
	public static final String TAG = "ReadPdFirmware";
	private final Logger logger = new Logger(this, TAG);

	/**
	 * Notification key formed from TAG, a dot and the constant name; its single argument is the
	 * value from getFirmwareVersion.
	 */
	public static final String NOTIFY_PD_FIRMWARE = TAG + '.' + "NOTIFY_PD_FIRMWARE"; // (firmwareVersion)

	public ReadPdFirmware(ParentState parentState, int childId)
	{
		super(parentState, childId);
	}

	@Override
	public void init()
	{
		parentState.writeWithResend(ReqVerCliqMessage.getPdReqVer());
	}

	@Override
	public void handle(byte[] data)
	{
		Validate.notNull(data);
		logger.debug(String.format("handle(data=[%s])", ByteUtil.toHexString(data)));

		CliqMessage cliqMessage = CliqMessage.createLocal(data);

		if (cliqMessage.isReqVer())
		{
			if (cliqMessage.isResponseOk())
			{
				ReqVerCliqMessage reqVerCliqMessage = (ReqVerCliqMessage) cliqMessage;
				// The notification is sent before succeed, so the parent receives the version
				// before the success report.
				notify(NOTIFY_PD_FIRMWARE, reqVerCliqMessage.getFirmwareVersion());

				succeed();
			}
			else if (cliqMessage.isCommandNotSupported())
			{
				// The PD does not support the version request; continue without it.
				succeed();
			}
			else
			{
				fail();
			}
		}
		else
		{
			logger.warning(String.format("Unexpected response: [%s]. Ignoring...", ByteUtil.toHexString(data)));
		}
	}
}
