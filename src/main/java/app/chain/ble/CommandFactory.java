/*
 * Builds outgoing command frames for fixed requests and stamps each header with the next value of
 * a per-instance sequence counter. The counter is atomic, so frames built from several threads get
 * distinct numbers. Only its low five bits reach the frame, so numbers repeat every 32 calls.
 */
package app.chain.ble;

import app.cache.notify.ByteString;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandFactory {

    private static final ByteString SIGNATURE = new ByteString((byte) 1);
    private static final ByteString EID = new ByteString((byte) 0);

    /**
     * getAndIncrement hands out 0 first. The counter is never reset, and even past int overflow
     * its low five bits keep stepping 31, 0, 1 in order.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);

    // Keeps the upper three bits of the header and puts the sequence number into the lower five.
    private static byte applySequence(byte msgDir, int seq) {
        // Example: header (byte) -128 is 1000_0000 and seq 37 is 10_0101. The mask clears the
        // header's low five bits and keeps 0_0101 of seq, giving 1000_0101, which is (byte) 0x85.
        return (byte)((~0b11111 & msgDir) | (seq & 0b11111));
    }

    /**
     * Same as requestVersionInfo except for the first createFrame argument, which is (byte) -96
     * instead of 64.
     */
    public CommandFrame requestVersion() {
        return new CommandFrame(CommandFrame.createFrame((byte) -96, applySequence((byte) -128, sequence.getAndIncrement()), CommandCode.REQ_VER, ByteString.EMPTY));
    }

    public CommandFrame readMarking() {
        return new CommandFrame(CommandFrame.createFrame((byte) 64, applySequence((byte) -128,sequence.getAndIncrement()), CommandCode.RD_MARKING, ByteString.EMPTY));
    }

    public CommandFrame readKeyStatus() {
        return new CommandFrame(CommandFrame.createFrame((byte) 64, applySequence((byte) -128,sequence.getAndIncrement()), CommandCode.RD_KEY_STATUS, ByteString.EMPTY));
    }

    public CommandFrame requestDiagnostics() {
        return new CommandFrame(CommandFrame.createFrame((byte) 64, applySequence((byte) -128,sequence.getAndIncrement()), CommandCode.REQ_DIAG, ByteString.EMPTY));
    }

    public CommandFrame requestPresence() {
        return new CommandFrame(CommandFrame.createFrame((byte) 64, applySequence((byte) -128,sequence.getAndIncrement()), CommandCode.REQ_PRES, ConnectFrames.createSoftwareConnectFrame()));
    }

    public CommandFrame requestVersionInfo() {
        return new CommandFrame(CommandFrame.createFrame((byte) 64, applySequence((byte) -128, sequence.getAndIncrement()), CommandCode.REQ_VER, ByteString.EMPTY));
    }

}
