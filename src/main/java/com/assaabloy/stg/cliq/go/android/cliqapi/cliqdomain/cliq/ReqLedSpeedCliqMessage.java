/*
 * createLocal builds this for sequence byte 0x90; it adds no behaviour of its own.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq;

class ReqLedSpeedCliqMessage extends CliqMessage {
    ReqLedSpeedCliqMessage(byte[] message) {
        super(message);
    }

}
