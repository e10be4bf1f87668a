/*
 * Loads serverconfig.properties from the class path once, at construction, and derives Directory
 * Service URLs from it. The production and reference URLs each combine their own host key with the
 * shared port key, and the default picks one of them by a loosely parsed boolean flag. A missing
 * or unreadable file surfaces as an unchecked CannotLoadDirectoryServiceConfigException thrown
 * from the constructor.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup.directoryservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads the Directory Service configuration file "serverconfig.properties"
 * from the class path.
 */
class DirectoryServiceConfigFile {
    /**
     * Compared case-insensitively after trimming; any value not in this list, such as "yes" or
     * "2", counts as true.
     */
    private static final List<String> FALSE_VALUES = Arrays.asList("", "null", "0", "false", "no");

    static final String FILE_NAME = "serverconfig.properties";

    static final String KEY_USE_PRODUCTION = "directoryServiceUseProduction";

    static final String KEY_PRODUCTION_HOST = "directoryServiceHost";
    static final String KEY_REFERENCE_HOST = "directoryServiceHostRef";

    static final String KEY_PORT = "directoryServicePort";

    private final Properties properties;

    DirectoryServiceConfigFile() {
        this(new Properties());
    }

    private DirectoryServiceConfigFile(Properties properties) {
        this.properties = properties;

        // Loading into the supplied Properties adds or replaces entries, so keys present in the
        // file overwrite the same keys passed in through the test helper.
        loadProperties();
    }

    private void loadProperties() {
        try {
            final InputStream inputStream = getResourceAsStream(FILE_NAME);

            try {
                properties.load(inputStream);
            } finally {
                // Closed in finally so the stream is released even when load fails; the
                // IOException is then wrapped as unchecked.
                inputStream.close();
            }
        } catch (IOException e) {
            throw new CannotLoadDirectoryServiceConfigException(e);
        }
    }

    static InputStream getResourceAsStream(String name) {
        // Uses the class loader of DirectoryServiceConfig, which is in this same package, and
        // turns a null stream (resource not found) into an exception instead of returning null.
        final ClassLoader classLoader = DirectoryServiceConfig.class.getClassLoader();
        final InputStream inputStream = getResourceAsStream(classLoader, name);

        if (inputStream != null) {
            return inputStream;
        }

        throw new CannotLoadDirectoryServiceConfigException("Couldn't find resource.");
    }

    private static InputStream getResourceAsStream(ClassLoader classLoader, String name) {
        return classLoader.getResourceAsStream(name);
    }

    String getDefaultUrl() {
        // For example a flag of " true " selects production, while a missing flag, "0" or "No"
        // selects the reference URL.
        return useProduction() ? getProductionUrl() : getReferenceUrl();
    }

    private boolean useProduction() {
        return isPropertyTrue(KEY_USE_PRODUCTION);
    }

    String getProductionUrl() {
        return String.format(
                Locale.ROOT,
                "https://%s:%d/",
                getProperty(KEY_PRODUCTION_HOST),
                Integer.valueOf(getProperty(KEY_PORT))
        );
    }

    String getReferenceUrl() {
        return String.format(
                Locale.ROOT,
                "https://%s:%d/",
                getProperty(KEY_REFERENCE_HOST),
                Integer.valueOf(getProperty(KEY_PORT))
        );
    }

    private boolean isPropertyTrue(String key) {
        final String value = getProperty(key);

        return evaluatesToTrue(value);
    }

    private String getProperty(String key) {
        return properties.getProperty(key);
    }

    static boolean evaluatesToTrue(String str) {
        return !evaluatesToFalse(str);
    }

    private static boolean evaluatesToFalse(String str) {
        // A missing key counts as false.
        if (null == str) {
            return true;
        }

        final String trimmed = str.trim();

        for (String falseValue : FALSE_VALUES) {
            if (falseValue.equalsIgnoreCase(trimmed)) {
                return true;
            }
        }

        return false;
    }

    static class CannotLoadDirectoryServiceConfigException extends RuntimeException {
        CannotLoadDirectoryServiceConfigException(String message) {
            super(message);
        }

        CannotLoadDirectoryServiceConfigException(Throwable cause) {
            super(cause);
        }
    }

    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static DirectoryServiceConfigFile newInstance(Properties properties) {
            return new DirectoryServiceConfigFile(properties);
        }
    }
}
