/*
 * Process-wide holder of the directory service base URL, starting from the value in ServerConfig.
 * setUrl replaces it and pushes the new value to registered listeners, such as UrlLookupService,
 * which reconfigures its directory client and clears its cache.
 */
package client.backend.lookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryServiceUrlHolder {

    private static volatile DirectoryServiceUrlHolder instance;
    private final List<UrlListener> listeners = Collections.synchronizedList(new ArrayList<>());
    private final ServerConfig serverConfig = new ServerConfig();
    private volatile String url;

    private DirectoryServiceUrlHolder() {
        this.url = serverConfig.getServerUrl();
    }

    private void notifyListeners(final String newUrl) {
        // Listeners run on a snapshot array, so they are called without holding the list lock, and
        // a listener added meanwhile misses this update.
        final UrlListener[] toArray = listeners.toArray(new UrlListener[0]);
        for (final UrlListener listener : toArray) {
            listener.onUrlUpdated(newUrl);
        }
    }

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static DirectoryServiceUrlHolder getInstance() {
        DirectoryServiceUrlHolder holder = instance;
        if (null == holder) {
            synchronized (DirectoryServiceUrlHolder.class) {
                holder = instance;
                if (null == holder) {
                    instance = holder = new DirectoryServiceUrlHolder();
                }
            }
        }
        return holder;
    }

    void addListener(final UrlListener listener) {
        this.listeners.add(listener);
    }

    public String getUrl() {
        return url;
    }

    public String getDefaultUrl() {
        return serverConfig.getServerUrl();
    }

    public boolean isCurrentUrl(final String url) {
        // Compares ignoring case, so a URL differing only in letter case counts as current.
        return this.url.equalsIgnoreCase(url);
    }

    public void setUrl(final String url) {
        this.url = url;
        // Listeners are told on every call, even when the URL is unchanged.
        notifyListeners(url);
    }

    interface UrlListener {
        void onUrlUpdated(final String url);
    }
}
