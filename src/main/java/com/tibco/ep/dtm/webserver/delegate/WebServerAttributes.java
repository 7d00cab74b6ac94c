/*
 * Carries one set of web server settings into WebServer.setConfiguration, which reads the
 * package-private final fields directly. The no-argument constructor fills in defaults, and the
 * other constructor takes every value from the caller. The realm map is kept by reference, so the
 * object stays fixed only as long as that map does.
 */
package com.tibco.ep.dtm.webserver.delegate;

import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public final class WebServerAttributes
{
    final long listenerPort;

    final boolean webRelativeRedirectAllowed;

    final boolean webUIEnabled;

    final int webMaximumFileSizeMegabytes;

    final int webMaximumFileCacheTimeMinutes;

    final int webIdleConnectionTimeoutMinutes;

    final WebServer.WebFileSizeHandling webFileSizeHandling;

    final WebServer.WebFileCacheTimeHandling webFileCacheTimeHandling;

    final String webSecureCommunicationServerProfileName;

    /**
     * Not copied. setConfiguration stores this same map and may add an oidc entry to it, which
     * shows here as well.
     */
    final Map<String, String> webServiceAuthenticationRealmMap;

    final String webDefaultAuthenticationRealm;

    final String address;

    /**
     * These defaults equal the WebServer field initializers; both take the sizes and times from
     * WebServerConstants.
     */
    public WebServerAttributes()
    {
        this.listenerPort = 0L;
        this.address = "";
        this.webRelativeRedirectAllowed = true;
        this.webUIEnabled = true;
        this.webMaximumFileSizeMegabytes = WebServerConstants.WEB_MAXIMUM_FILE_SIZE_MEGABYTES;
        this.webMaximumFileCacheTimeMinutes = WebServerConstants.WEB_MAXIMUM_FILE_CACHE_TIME_MINUTES;
        this.webSecureCommunicationServerProfileName = "";
        this.webFileSizeHandling = WebServer.WebFileSizeHandling.LIMITED_FILE_SIZE;
        this.webFileCacheTimeHandling = WebServer.WebFileCacheTimeHandling.TIMED_CACHE;
        this.webIdleConnectionTimeoutMinutes = WebServerConstants.WEB_IDLE_CONNECTION_TIMEOUT_MINUTES;
        this.webServiceAuthenticationRealmMap = new HashMap<>();
        // WebServer's default realm field starts null. This constructor instead asks
        // DTMAdminAuthenticator.getOrCreate() for a realm name each time it runs.
        this.webDefaultAuthenticationRealm = DTMAdminAuthenticator.getOrCreate().getRealmName();
    }

    /**
     * Argument order differs from field order: address comes second, and each handling enum comes
     * before its limit.
     */
    public WebServerAttributes(final long listenerPort, final String address,
            final boolean webRelativeRedirectAllowed, final boolean webUIEnabled,
            final WebServer.WebFileSizeHandling webFileSizeHandling, final int maximumFileSizeMegabytes,
            final WebServer.WebFileCacheTimeHandling webFileCacheTimeHandling, final int maximumFileCacheTimeMinutes,
            final int webIdleConnectionTimeoutMinutes, final String webSecureCommunicationServerProfileName,
            final Map<String, String> webServiceRealmNameMap, final String webDefaultAuthenticationRealm)
    {
        this.listenerPort = listenerPort;
        this.address = address;
        this.webRelativeRedirectAllowed = webRelativeRedirectAllowed;
        this.webUIEnabled = webUIEnabled;
        this.webMaximumFileSizeMegabytes = maximumFileSizeMegabytes;
        this.webMaximumFileCacheTimeMinutes = maximumFileCacheTimeMinutes;
        this.webFileSizeHandling = webFileSizeHandling;
        this.webFileCacheTimeHandling = webFileCacheTimeHandling;
        this.webIdleConnectionTimeoutMinutes = webIdleConnectionTimeoutMinutes;

        // Only the profile name is checked. WebServer.getUrl calls isEmpty on this value, and the
        // other arguments are stored as given, null included.
        assert webSecureCommunicationServerProfileName != null;

        this.webSecureCommunicationServerProfileName = webSecureCommunicationServerProfileName;

        this.webServiceAuthenticationRealmMap = webServiceRealmNameMap;
        this.webDefaultAuthenticationRealm = webDefaultAuthenticationRealm;
    }

    @Override
    public String toString()
    {
        // A null realm map prints as nothing after its label. Otherwise the entries print as
        // {key=value, ...} in the map's iteration order.
        return "WebServerAttributes [ listenerPort=" + listenerPort + ", address=" + address
                + ", webRelativeRedirectAllowed =" + webRelativeRedirectAllowed + ", webUIEnable=" + webUIEnabled
                + ", webFileSizeHandling=" + webFileSizeHandling.name() + ", webMaximumFileSizeBytes="
                + webMaximumFileSizeMegabytes
                + ", webFileCacheTimeHandling=" + webFileCacheTimeHandling.name()
                + ", webMaximumFileCacheTimeMinutes=" + webMaximumFileCacheTimeMinutes
                + ", webIdleConnectionTimeoutMinutes=" + webIdleConnectionTimeoutMinutes
                + ", webSecureCommunicationServerProfileName=" + webSecureCommunicationServerProfileName
                + ", webDefaultAuthenticationRealm=" + webDefaultAuthenticationRealm
                + ", webServiceRealmNameMap=" + (webServiceAuthenticationRealmMap == null ? "" : webServiceAuthenticationRealmMap.keySet()
                        .stream().map(key -> key + "=" + webServiceAuthenticationRealmMap.get(key))
                        .collect(Collectors.joining(", ", "{", "}")))
                + "]";
    }
}
