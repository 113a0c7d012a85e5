/*
 * Replaces the process-wide proxy selector and authenticator so that connections go through an
 * HTTP proxy configured in the "global.network" storage. install() clears the loaded flag,
 * registers this object as a storage listener and sets the inner ProxySelectorImpl and
 * ProxyAuthenticator as JVM defaults; both forward to selectProxies and findCredentials. Those
 * methods lock on this object and reload the settings lazily when the flag is false. A change to
 * any of the four proxy keys clears the flag. When no host is stored, selection falls back to the
 * selector that was the default at construction.
 */
package com.zenrivio.network;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.config.Storage;
import com.zenrivio.config.StorageManagerDelegate;
import com.zenrivio.debug.DebugLog;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class GlobalProxy implements Storage.ChangeListener {
    /**
     * Only changes to these keys force a reload; other keys in the same storage are ignored by
     * onChanged.
     */
    private final static Set<String> PROXY_KEYS = new HashSet<String>();
    static {
        PROXY_KEYS.add("proxy_host");
        PROXY_KEYS.add("proxy_port");
        PROXY_KEYS.add("proxy_user");
        PROXY_KEYS.add("proxy_pwd");
    }

    private final Storage settings;
    private final ProxySelector proxySelector;

    private InetSocketAddress proxyAddress;
    private PasswordAuthentication proxyCredentials;
    private List<Proxy> proxyList;
    /**
     * Guarded by this object's lock; false means the three fields above are stale and must be
     * rebuilt before use.
     */
    private boolean settingsLoaded;

    public GlobalProxy(Context context) {
        // Captured before install() replaces the default, so the fallback reaches the earlier
        // selector instead of looping back into ProxySelectorImpl.
        this.proxySelector = ProxySelector.getDefault();
        this.settings = (Storage) new StorageManagerDelegate(context).getStorage("global.network");
    }

    public void install() {
        synchronized (this) {
            // Cleared so the first lookup after install re-reads storage rather than using values
            // cached earlier.
            this.settingsLoaded = false;
        }

        this.settings.addListener(this);

        // These defaults are JVM-wide, so every connection that consults them uses this object.
        Authenticator.setDefault(this.new ProxyAuthenticator());
        ProxySelector.setDefault(this.new ProxySelectorImpl());
    }

    @Override
    public void onChanged(Storage storage, String key) {
        if (GlobalProxy.PROXY_KEYS.contains(key)) {
            synchronized (this) {
                // Force the proxy settings to be reloaded on next use
                this.settingsLoaded = false;
            }
        }
    }

    protected List<Proxy> selectProxies(URI uri) {
        synchronized (this) {
            if (!this.settingsLoaded) {
                loadProxySettings();
            }

            // A list holding one HTTP proxy when a host is configured, otherwise whatever the
            // captured default selector returns.
            return (this.proxyList != null) ? this.proxyList                    // Use our override
                    : this.proxySelector.select(uri);   // Use the default
        }
    }

    protected PasswordAuthentication findCredentials(InetAddress address, int port) {
        synchronized (this) {
            if (!this.settingsLoaded) {
                loadProxySettings();
            }

            // Credentials go only to the configured proxy: the requesting address and port must
            // both match, and an unresolved proxy address never matches.
            return ((this.proxyAddress != null) &&
                    (this.proxyAddress.getAddress() != null) &&
                    (this.proxyAddress.getAddress().equals(address)) &&
                    (this.proxyAddress.getPort() == port)) ?
                    this.proxyCredentials :
                    null;
        }
    }

    /**
     * Not synchronized itself; both callers hold the lock on this object.
     */
    protected void loadProxySettings() {
        if (!this.settingsLoaded) {
            this.proxyAddress = null;
            this.proxyCredentials = null;
            this.proxyList = null;

            try {
                String host = this.settings.getString("proxy_host", null);

                if (!TextUtils.isEmpty(host)) {
                    // An unset port becomes 0, and an out-of-range port such as 70000 throws; the
                    // catch below then leaves all fields null, so lookups fall back to the default
                    // selector.
                    this.proxyAddress = new InetSocketAddress(host, this.settings.getInt("proxy_port", 0));
                    this.proxyList = new ArrayList<Proxy>(1);
                    this.proxyList.add(new Proxy(Proxy.Type.HTTP, this.proxyAddress));

                    String username = this.settings.getString("proxy_user", null);
                    String password = this.settings.getString("proxy_pwd", null);

                    // Both values must be non-empty; otherwise the proxy is used without
                    // credentials.
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        this.proxyCredentials = new PasswordAuthentication(username, password.toCharArray());
                    }
                }
            } catch (Exception e) {
                DebugLog.warnThrowable("GlobalProxy", "validateProxySettingsLocked()", e);
            }

            // Set even after a failure, so a bad setting is not re-read on every lookup until one
            // of the proxy keys changes.
            this.settingsLoaded = true;
        }
    }

    private final class ProxySelectorImpl extends ProxySelector {
        @Override
        public List<Proxy> select(URI uri) {
            return GlobalProxy.this.selectProxies(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress socketAddress, IOException exception) {
            // Implementing this method is mandatory, but we have no additional actions
            // to take in case of failure.
        }
    }

    private final class ProxyAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return GlobalProxy.this.findCredentials(getRequestingSite(),
                    getRequestingPort());
        }
    }
}
