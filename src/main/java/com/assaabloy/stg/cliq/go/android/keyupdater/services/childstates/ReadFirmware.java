/*
 * Reads the key's firmware version and completes key identification. On an OK ReqVer reply it adds
 * the version to the builder, builds a CliqKey from whatever the builder holds at that moment,
 * logs it and stores it in the parent, then succeeds. Any child state that fills the builder
 * therefore has to finish before this one. A ReqVer reply with any other status fails, and other
 * messages are logged and ignored.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqMessage;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.ReqVerCliqMessage;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import com.assaabloy.stg.cliq.go.android.domain.CliqKeyBuilder;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReadFirmware extends AbstractChildState
{
	private static final String TAG = "ReadFirmware";
	private final Logger logger = new Logger(this, TAG);

	private final CliqKeyBuilder cliqKeyBuilder;

	public ReadFirmware(ParentState parentState, int childId, CliqKeyBuilder cliqKeyBuilder)
	{
		super(parentState, childId);

		this.cliqKeyBuilder = cliqKeyBuilder;
	}

	@Override
	public void init()
	{
		parentState.writeWithResend(ReqVerCliqMessage.getStandardRightReqVer());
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
				// The cast relies on createLocal returning a ReqVerCliqMessage whenever isReqVer
				// is true.
				ReqVerCliqMessage reqVerCliqMessage = (ReqVerCliqMessage) cliqMessage;
				cliqKeyBuilder.withFirmwareVersion(reqVerCliqMessage.getFirmwareVersion());

				CliqKey identifiedKey = cliqKeyBuilder.build();
				logger.info(String.format("KEY IDENTIFIED (%s)", identifiedKey));
				// The key is stored before succeed, so the parent already holds it when it learns
				// this step is done.
				parentState.setKey(identifiedKey);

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

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ReadFirmware that = (ReadFirmware) o;

		// The builder counts toward equality, so two states with the same childId but different
		// builders are not equal.
		return new EqualsBuilder()
				.appendSuper(super.equals(o))
				.append(cliqKeyBuilder, that.cliqKeyBuilder)
				.isEquals();
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(17, 37)
				.appendSuper(super.hashCode())
				.append(cliqKeyBuilder)
				.toHashCode();
	}
}
