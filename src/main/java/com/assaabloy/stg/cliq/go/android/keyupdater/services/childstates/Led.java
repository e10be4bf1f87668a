/*
 * Builds an LED step for one of seven fixed commands through its factory methods, and init hands
 * that command's bytes to the parent state's writeWithResend. Each reply goes to handle, which
 * parses it and only logs an assertion when the reply is malformed, not a PdIndicationBleMessage
 * or not a success, then completes the step with succeed. Equality and hash code add the command
 * to the base step's fields.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.ble.BleMessage;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.ble.PdIndicationBleMessage;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Step that sends one LED command over BLE and finishes on the first response it receives,
 * whatever that response holds.
 */
public class Led extends AbstractChildState
{
	private static final String TAG = "Led";
	private final Logger logger = new Logger(this, TAG);

	private final Command command;

	/**
	 * Private: only the factory methods below build a step, so command is always one of the
	 * Command constants.
	 */
	private Led(ParentState parentState, int childId, Command command)
	{
		super(parentState, childId);
		this.command = command;
	}

	public static Led createConnectionOn(ParentState parentState, int childId)
	{
		return new Led(parentState, childId, Command.CONNECTION_ON);
	}

	public static Led createConnectionBlinking(ParentState parentState, int childId)
	{
		return new Led(parentState, childId, Command.CONNECTION_BLINKING);
	}

	public static Led createDownloadOn(ParentState parentState, int childId)
	{
		return new Led(parentState, childId, Command.DOWNLOAD_ON);
	}

	public static Led createDownloadOff(ParentState parentState, int childId)
	{
		return new Led(parentState, childId, Command.DOWNLOAD_OFF);
	}

	public static Led createDownloadBlinking(ParentState parentState, int childId)
	{
		return new Led(parentState, childId, Command.DOWNLOAD_BLINKING);
	}

	public static Led createErrorOn(ParentState parentState, int childId)
	{
		return new Led(parentState, childId, Command.ERROR_ON);
	}

	public static Led createErrorOff(ParentState parentState, int childId)
	{
		return new Led(parentState, childId, Command.ERROR_OFF);
	}

	@Override
	public void init()
	{
		logger.debug("Writing BLE PD LED command.");
		parentState.writeWithResend(command.bytes);
	}

	@Override
	public void handle(byte[] data)
	{
		// A null reply throws NullPointerException here, before any logging, so the step does not
		// succeed.
		Validate.notNull(data);
		logger.debug(String.format("handle(data=[%s])", ByteUtil.toHexString(data)));

		try
		{
			// Malformed bytes throw InvalidFormatException, which is caught below and still leads
			// to succeed.
			BleMessage bleMessage = BleMessage.parseBytes(data);

			if (!(bleMessage instanceof PdIndicationBleMessage))
				logger.assertion("Data was not a PdIndicationBleMessage!");
			else if (!bleMessage.isResponseSuccess())
				logger.assertion("Data was not a successful response!");
			else
				logger.debug("Consuming BLE PD LED ack.");
		}
		catch (BleMessage.InvalidFormatException e)
		{
			logger.assertion("Data was not a correct BleMessage!", e);
		}

		// Runs after every parsed or unparsable reply, so a failed or wrong ack still completes
		// the step.
		succeed();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Comparing classes rather than using instanceof keeps a subclass instance from ever
		// equalling a Led.
		if (o == null || getClass() != o.getClass())
			return false;

		Led that = (Led) o;

		// A matching childId is not enough here. Two LED steps are equal only when they also
		// send the same command.
		return new EqualsBuilder()
				.appendSuper(super.equals(o))
				.append(command, that.command)
				.isEquals();
	}

	@Override
	public int hashCode()
	{
		// Built from the same parts as equals, so equal steps give equal hashes.
		return new HashCodeBuilder(17, 37)
				.appendSuper(super.hashCode())
				.append(command)
				.toHashCode();
	}

	private enum Command
	{
		CONNECTION_ON(PdIndicationBleMessage.getLedConnectionOnCommandBytes()),
		CONNECTION_BLINKING(PdIndicationBleMessage.getLedConnectionBlinkCommandBytes()),
		DOWNLOAD_ON(PdIndicationBleMessage.getLedDownloadOnCommandBytes()),
		DOWNLOAD_OFF(PdIndicationBleMessage.getLedDownloadOffCommandBytes()),
		DOWNLOAD_BLINKING(PdIndicationBleMessage.getLedDownloadBlinkCommandBytes()),
		ERROR_ON(PdIndicationBleMessage.getLedErrorOnCommandBytes()),
		ERROR_OFF(PdIndicationBleMessage.getLedErrorOffCommandBytes());

		private final byte[] bytes;

		Command(byte[] bytes)
		{
			// Keeps a private copy, so later changes to the array the getter returned cannot alter
			// a command.
			this.bytes = bytes.clone();
		}
	}
}
