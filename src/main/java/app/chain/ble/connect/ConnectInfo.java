package app.chain.ble.connect;

import app.cache.notify.ByteString;

/**
 * The kConnect data that the remote server may add to a programming response ("kConnect=<hex>").
 * The bytes are kept as received, to be programmed into the key as they are.
 */
public final class ConnectInfo {

    private final ByteString data;

    private ConnectInfo(ByteString data) {
        this.data = data;
    }

    /**
     * The array is copied, so later changes to it do not reach this instance.
     */
    public static ConnectInfo parse(byte[] bytes) {
        return new ConnectInfo(new ByteString(bytes));
    }

    @Override
    public String toString() {
        return "ConnectInfo{data=" + data.toHexString() + '}';
    }
}
