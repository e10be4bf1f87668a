/*
 * Collects the parts of a USB device record through chained setters and turns them into a
 * UsbCliqPd. build() needs a serial number and a connection value and throws when either is
 * missing, while the key part is optional and is built only when its own required fields are
 * present.
 */
package d.a.a.a.e.usb;

import app.cache.notify.Percentage;
import app.cache.notify.Version;
import app.key.CliqIdentity;
import app.key.CliqKey;
import app.key.KeyStatus;

class ConnectionBuilder {
    private CliqIdentity config;
    private KeyStatus options;
    /**
     * Starts empty, and clearName() resets it to empty, so a name is always passed unless
     * setName(null) was called.
     */
    private String name = "";
    private Version connection;
    private Percentage port;
    private Version transport;
    private String serialNumber;

    /**
     * Returns null instead of failing when identity, port or transport is unset, which lets
     * build() still make a device record with no key. The four-argument constructor is used when
     * options is null.
     */
    private CliqKey buildConfig() {
        if (config == null || port == null || transport == null) {
            return null;
        }
        if (options == null) {
            return new CliqKey(config, name, port, transport);
        }
        return new CliqKey(config, name, port, transport, options);
    }

    UsbCliqPd build() {
        if ((serialNumber == null) || (connection == null)) {
            throw new IllegalStateException("Builder is missing some data.");
        }
        return new UsbCliqPd(serialNumber, connection, buildConfig());
    }

    ConnectionBuilder setConfig(CliqIdentity config) {
        this.config = config;
        return this;
    }

    ConnectionBuilder setOptions(KeyStatus options) {
        this.options = options;
        return this;
    }

    ConnectionBuilder setPort(Percentage port) {
        this.port = port;
        return this;
    }

    ConnectionBuilder setTransport(Version transport) {
        this.transport = transport;
        return this;
    }

    ConnectionBuilder setName(String name) {
        this.name = name;
        return this;
    }

    ConnectionBuilder setConnection(Version connection) {
        this.connection = connection;
        return this;
    }

    ConnectionBuilder setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    ConnectionBuilder clearConfig() {
        this.config = null;
        return this;
    }

    ConnectionBuilder clearName() {
        setName("");
        return this;
    }
}
