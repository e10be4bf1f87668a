/*
 * Loads logconfig.properties from the class path lazily, on the first property lookup, and caches
 * the result for the life of the process. The only setting read here is the log e-mail recipient,
 * which is null when the key is absent.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class LogConfig {

    private static LogConfig instance = new LogConfig();

    private volatile Properties properties;

    private LogConfig() {
    }

    public static LogConfig getInstance() {
        return instance;
    }

    String getLogEmailRecipient() {
        return getProperties().getProperty("logEmailRecipient");
    }

    private Properties getProperties() {
        Properties result = properties;
        // Double-checked locking on a volatile field: only the first caller loads the file, and
        // later callers get the cached object without locking.
        if (result == null) {
            synchronized (this) {
                result = properties;
                if (result == null) {
                    result = loadProperties();
                    properties = result;
                }
            }
        }
        return result;
    }

    private Properties loadProperties() {
        Properties props = new Properties();
        try {
            try (InputStream in = getResourceAsStream("logconfig.properties")) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new LoggerException("Unable to load logging properties from file.", e);
        }
        return props;
    }

    InputStream getResourceAsStream(String resource) {
        ClassLoader classLoader = LogConfig.class.getClassLoader();
        InputStream resourceAsStream = classLoader.getResourceAsStream(resource);
        // A missing resource is reported as a LoggerException instead of passing a null stream to
        // Properties.load.
        if (resourceAsStream == null) {
            throw new LoggerException("Couldn't find logging properties file.");
        }
        return resourceAsStream;
    }
}
