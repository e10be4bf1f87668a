/*
 * Wraps a raw CLIQ frame. Byte 0 marks a command (0x82) or a response (0x84), byte 2 holds a
 * sequence number, byte 3 the command or status code, and byte 4 the payload length.
 * containsExactlyOneCompleteMessage checks a received buffer's length against byte 4. createLocal
 * picks a subclass by sequence number for presence, version, diagnostic and LED-speed requests.
 * Construction keeps a private copy and decodes byte 3 once into a CliqAsicResponseType.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang3.Validate;

public class CliqMessage {

	private static final int BYTE_MASK = 0xFF;
	private static final int BITS_PER_BYTE = 8;

    private static final byte SEQ_NR_REQ_LED_SPEED = (byte) 0x90;
    static final byte SEQ_NR_REQ_PRES = (byte) 0x80;
    static final byte SEQ_NR_REQ_VER = (byte) 0x82;
    private static final byte CLIQ_RESPONSE_INDICATION = (byte)0x84;
    static final byte CLIQ_COMMAND_INDICATION = (byte)0x82;
    static final byte SEQ_NR_REQ_DIAG = (byte) 0x84;

    private static final int MESSAGE_TYPE_INDICATOR = 2;
    private static final int MESSAGE_STATUS_INDICATOR = 3;
	static final int CMD_POSITION = 3;
	static final int SRC_POSITION = 2;
    private static final int SLN_POSITION = 4;

    private static final int SIZE_OF_RESPONSE_PREFIX = 5;
    private static final int SIZE_OF_CHECKSUM = 1;
    private static final int SIZE_OF_MAC = 1;

    private static final int BYTES_NEEDED_TO_CALCULATE_LENGTH = SIZE_OF_RESPONSE_PREFIX;

    // Commands that are sent without a MAC byte.
    private static final Collection<Byte> COMMANDS_WITH_NO_MAC =
            Arrays.asList(CliqAsicCommandType.SET_SCHED.getCode(),
                          CliqAsicCommandType.CLOSE_SESSION.getCode());

    private final byte[] bytes;
	private final CliqAsicResponseType responseType;

    protected CliqMessage(byte[] bytes) {
		// Four bytes is the minimum that lets byte 3 be read below; a shorter array throws
		// IllegalArgumentException.
		Validate.isTrue(bytes.length >= 4,
				String.format(Locale.ROOT, "CLIQ message must at least be %d bytes", 4));
        this.bytes = Arrays.copyOf(bytes, bytes.length);
		// CliqAsicResponseType.valueOf never throws, so any byte yields a type, with UNSPECIFIED
		// for unknown codes.
		responseType = CliqAsicResponseType.valueOf(bytes[MESSAGE_STATUS_INDICATOR]);
	}

    public static CliqMessage createLocal(byte[] message) {
        Validate.notNull(message);
        // Dispatch only needs byte 2 to exist; the constructors still enforce the four-byte
        // minimum.
        Validate.isTrue(message.length > SRC_POSITION);

        final CliqMessage result;
		final byte messageIndicator = message[SRC_POSITION];
		switch(messageIndicator) {
            case SEQ_NR_REQ_PRES:
                result = new ReqPresCliqMessage(message);
				break;
            case SEQ_NR_REQ_VER:
                result = new ReqVerCliqMessage(message);
				break;
            case SEQ_NR_REQ_DIAG:
                result = new ReqDiagCliqMessage(message);
				break;
            case SEQ_NR_REQ_LED_SPEED:
                result = new ReqLedSpeedCliqMessage(message);
                break;
            default:
                result = createGeneric(message);
				break;
		}
        return result;
    }

    public static CliqMessage createGeneric(byte[] message) {
        return new CliqMessage(message);
    }

    /**
     * A buffer passes only when it is at least 5 bytes long, starts with 0x82 or 0x84, and its
     * length equals the 5 header bytes plus the unsigned length byte plus one checksum byte. One
     * MAC byte is added when hasNoMac is false. Example: a response with byte 4 equal to 3 must be
     * exactly 9 bytes, while an ordinary command with the same length byte must be 10. Null input
     * gives false.
     */
    public static boolean containsExactlyOneCompleteMessage(byte[] data) {
        boolean result = true;

        if (isBigEnoughToCalculateLength(data) && isTypeCommandOrResponse(data)) {
			final int sln = data[SLN_POSITION] & BYTE_MASK;

			if (hasNoMac(data)) {
                if ((data.length - BYTES_NEEDED_TO_CALCULATE_LENGTH - SIZE_OF_CHECKSUM) != sln) {
					result = false;
				}
            } else if ((data.length - BYTES_NEEDED_TO_CALCULATE_LENGTH - SIZE_OF_CHECKSUM - SIZE_OF_MAC) != sln) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	private static boolean isBigEnoughToCalculateLength(byte[] data) {
		return data != null && data.length >= BYTES_NEEDED_TO_CALCULATE_LENGTH;
	}

	// Is CliqMessage of expected type?
	private static boolean isTypeCommandOrResponse(byte[] data) {
		return data[0] == CLIQ_COMMAND_INDICATION || data[0] == CLIQ_RESPONSE_INDICATION;
	}

	/**
	 * Adds all bytes with byte wrap-around and returns the negated sum, so the frame bytes plus
	 * this checksum total 0 modulo 256. For example, bytes 0x10 and 0x20 sum to 0x30, giving 0xD0.
	 */
	static byte calculateChecksum(byte[] message) {
		byte sum = 0x00;
		for (final byte msg : message) {
			sum += msg;
		}
		return (byte) (0x00 - sum);
    }

	/**
	 * Frames with the four local request sequence numbers, all responses, and SET_SCHED and
	 * CLOSE_SESSION commands carry no MAC; every other command does.
	 */
	private static boolean hasNoMac(byte[] data) {
        boolean result = true;
		switch (data[SRC_POSITION]) {
            case SEQ_NR_REQ_PRES:
            case SEQ_NR_REQ_VER:
            case SEQ_NR_REQ_DIAG:
            case SEQ_NR_REQ_LED_SPEED:
                break;
			default:
                // data[CMD_POSITION] is boxed to Byte, so contains compares by value with the
                // listed codes.
                if (!isResponse(data) && !(isCommand(data) && COMMANDS_WITH_NO_MAC.contains(data[CMD_POSITION]))) {
                    result = false;
                }
				break;
		}
        return result;
    }

	private static boolean isCommand(byte[] data) {
		return data[0] == CLIQ_COMMAND_INDICATION;
	}

	public boolean isWaitingMessage() {
        return isResponseType(CliqAsicResponseType.IN_PROGRESS);
	}

	public boolean isResponseOk() {
        return isResponseType(CliqAsicResponseType.EXECUTED);
	}

	public boolean isResponseNotPresent() {
        return isResponseType(CliqAsicResponseType.NOT_PRESENT);
	}

	public boolean isResponseNoAnswer() {
        return isResponseType(CliqAsicResponseType.RCV_NAR);
	}

	public boolean isResponseInvalidIndex() {
        return isResponseType(CliqAsicResponseType.INVALID_INDEX);
	}

	public boolean isCommandNotSupported() {
        return isResponseType(CliqAsicResponseType.CMD_ERR);
	}

	private static boolean isResponse(byte[] data) {
		return data[0] == CLIQ_RESPONSE_INDICATION;
	}

	/**
	 * Compares the raw byte at index 3 directly rather than the decoded responseType field.
	 */
	boolean isResponseType(CliqAsicResponseType responseType) {
        return this.bytes[MESSAGE_STATUS_INDICATOR] == responseType.getCode();
	}

    /**
     * Subclasses for the matching request override these to return true.
     */
    public boolean isReqPres() {
        return false;
    }

    public boolean isReqDiag() {
        return false;
    }

    public boolean isReqVer() {
        return false;
    }

	/**
	 * Returns a copy, so changing it does not alter this message.
	 */
	public byte[] getData() {
        return Arrays.copyOf(this.bytes, this.bytes.length);
    }

    byte getByte(int position) {
		return bytes[position];
    }

    int getByteAsInt(int position) {
		return getByte(position) & BYTE_MASK;
    }

    /**
	 * Take the two bytes and converts them to a int value. The bytes are in most significant order and
	 * therefore the most significant bit in the first byte have the weight 2^15.
	 *
	 * @param iMsb Position of most significant byte.
	 * @param iLsb Position of least significant byte.
	 * @return A int that has the value of the two bytes.
	 */
    int getTwoBytesAsInt(int iMsb, int iLsb) {
		// Example: bytes 0x01 and 0x2C give 256 + 44 = 300. Masking keeps each byte within 0 to
		// 255, so the result lies within 0 to 65535.
		return (this.getByteAsInt(iMsb) << BITS_PER_BYTE) + this.getByteAsInt(iLsb);
    }

    /**
     * end is exclusive, as with Arrays.copyOfRange.
     */
    byte[] getBytes(int begin, int end) {
		return Arrays.copyOfRange(this.bytes, begin, end);
    }

    /**
     * Produces "category : description", e.g. "ACK : Command successfully executed" for status
     * 0x11.
     */
    public String getType() {
		return String.format("%s : %s", this.responseType.getCategoryName(), this.responseType.getDescription());
    }

}
