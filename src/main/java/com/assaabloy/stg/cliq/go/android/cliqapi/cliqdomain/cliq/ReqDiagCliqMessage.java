/*
 * Diagnostic message that CliqMessage.createLocal builds for sequence byte 0x84. It reads a
 * battery byte at index 19 and turns it into a percentage string through a fixed table. It also
 * supplies a standard diagnostic request frame, built from a hex string on each call.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReqDiagCliqMessage extends CliqMessage {

	private static final String STRING_NO_VALUE = "-";
	/**
	 * getBatteryLevel needs the message to be at least 20 bytes; a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final int BATTERY_LEVEL_POSITION = 19;

	private static final String STANDARD_RIGHT_REQ_DIAG = "8240" + ByteUtil.toHexString(CliqMessage.SEQ_NR_REQ_DIAG)
			+ "0500B5";

	// Maps the raw battery byte to a battery level in percent.
	private static final Map<Byte, String> BATTERY_LEVEL = getNewBatteryLevelMap();

	public ReqDiagCliqMessage(byte[] message) {
		super(message);
	}

	private static Map<Byte, String> getNewBatteryLevelMap() {
		final Map<Byte, String> map = new ConcurrentHashMap<>();
		map.put((byte) 0x00, "0");
		map.put((byte) 0x01, "0");
		map.put((byte) 0x02, "0");
		map.put((byte) 0x03, "0");
		map.put((byte) 0x04, "0");
		map.put((byte) 0x05, "0");
		map.put((byte) 0x06, "0");
		map.put((byte) 0x07, "5");
		map.put((byte) 0x08, "10");
		map.put((byte) 0x09, "20");
		map.put((byte) 0x0a, "40");
		map.put((byte) 0x0b, "60");
		map.put((byte) 0x0c, "80");
		map.put((byte) 0x0d, "95");
		map.put((byte) 0x0e, "98");
		map.put((byte) 0x0f, "99");
		map.put((byte) 0x10, "100");
		return map;
	}

	public static byte[] getStandardRightReqDiag() {
		return ByteUtil.toByteArray(STANDARD_RIGHT_REQ_DIAG);
	}

	public String getBatteryLevel() {
		return batteryLevelByteToString(getByte(BATTERY_LEVEL_POSITION));
	}

	/**
	 * Only bytes 0x00 to 0x10 have entries; e.g. 0x0A gives "40", while 0x11 or any negative byte
	 * gives "-".
	 */
	private static String batteryLevelByteToString(byte battByte) {
		return BATTERY_LEVEL.containsKey(battByte) ? BATTERY_LEVEL.get(battByte) : STRING_NO_VALUE;
	}

	@Override
	public boolean isReqDiag() {
		return true;
	}
}
