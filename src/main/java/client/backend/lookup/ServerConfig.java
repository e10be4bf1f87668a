/*
 * Reads serverconfig.properties from the class path once, at construction, and turns its
 * directoryServiceHost and directoryServicePort entries into the default directory service URL. A
 * missing resource or a read error surfaces as the unchecked ServerConfigException.
 */
package client.backend.lookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

class ServerConfig {

    private final Properties properties;

    ServerConfig() {
        this(new Properties());
    }

    private ServerConfig(final Properties props) {
        properties = props;

        // properties must be assigned first, because loadProperties writes into that object.
        loadProperties();
    }

    private static InputStream openResource(final ClassLoader classLoader, final String resource) {
        // A null class loader yields null, which openConfigResource reports as a missing resource.
        return classLoader != null ? classLoader.getResourceAsStream(resource) : null;
    }

    private String getProperty(String key) {
        return properties.getProperty(key);
    }

    static InputStream openConfigResource(final String resource) {
        final ClassLoader classLoader = ServerConfig.class.getClassLoader();
        final InputStream inputStream = openResource(classLoader, resource);
        if (inputStream == null) {
            throw new ServerConfigException("Couldn't find resource.");
        }

        return inputStream;
    }

    private void loadProperties() {
        try (InputStream inputStream = openConfigResource("serverconfig.properties")) {
            properties.load(inputStream);
        } catch (IOException e) {
            throw new ServerConfigException(e);
        }
    }

    private static int parsePort(final String port) {
        // A missing port becomes 0; a non-numeric value throws NumberFormatException.
        return port == null ? 0 : Integer.parseInt(port);
    }

    String getServerUrl() {
        // Joins the https scheme, host, a colon, the port and a trailing slash; e.g. a port entry
        // of "8443" appears as 8443, a missing one as 0.
        return String.format(Locale.ROOT, "https://%s:%d/",
                getProperty("directoryServiceHost"),
                parsePort(getProperty("directoryServicePort")));
    }

    static class ServerConfigException extends RuntimeException {
        ServerConfigException(final String message) {
            super(message);
        }

        ServerConfigException(final Throwable cause) {
            super(cause);
        }
    }
}
