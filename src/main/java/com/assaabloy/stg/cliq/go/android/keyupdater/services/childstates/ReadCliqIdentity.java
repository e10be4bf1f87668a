/*
 * Reads the key's identity by writing the standard presentation request and copying the answer
 * into the CliqKeyBuilder passed in. A ReqPres reply with an OK status sets the AA code, MKS name,
 * function code, Gr and Uid, then succeeds. A ReqPres reply with any other status fails with an
 * empty error. Other messages are logged and ignored while the step waits.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqMessage;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.ReqPresCliqMessage;
import com.assaabloy.stg.cliq.go.android.domain.CliqKeyBuilder;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReadCliqIdentity extends AbstractChildState
{
	public static final String TAG = "ReadCliqIdentity";
	private final Logger logger = new Logger(this, TAG);

	private final CliqKeyBuilder cliqKeyBuilder;

	public ReadCliqIdentity(ParentState parentState, int childId, CliqKeyBuilder cliqKeyBuilder)
	{
		super(parentState, childId);

		this.cliqKeyBuilder = cliqKeyBuilder;
	}

	@Override
	public void init()
	{
		parentState.writeWithResend(ReqPresCliqMessage.getStandardRightReqPres());
	}

	@Override
	public void handle(byte[] data)
	{
		Validate.notNull(data);
		logger.debug(String.format("handle(data=[%s])", ByteUtil.toHexString(data)));

		CliqMessage cliqMessage = CliqMessage.createLocal(data);

		if (cliqMessage.isReqPres())
		{
			// Only an OK reply changes the builder, so a failed reply leaves all five fields as
			// they were.
			if (cliqMessage.isResponseOk())
			{
				// The cast relies on createLocal returning a ReqPresCliqMessage whenever isReqPres
				// is true.
				ReqPresCliqMessage reqPresCliqMessage = (ReqPresCliqMessage) cliqMessage;
				// The AA code and MKS name set here are what PrepareRemoteUrlCache reads back from
				// the parent's key to build its MksId, once ReadFirmware has built that key from
				// this builder.
				cliqKeyBuilder.withAaCode(reqPresCliqMessage.getAaCode())
						.withMksName(reqPresCliqMessage.getMksName())
						.withFunctionCode(reqPresCliqMessage.getFunctionCode())
						.withGr(reqPresCliqMessage.getGr())
						.withUid(reqPresCliqMessage.getUid());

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

		ReadCliqIdentity that = (ReadCliqIdentity) o;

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
