/*
 * Holds one named web server's settings and run state as a managed object, found by its unique
 * name through getWebServer, while subclasses supply the real server through the abstract
 * do-methods. setConfiguration copies a WebServerAttributes into the fields and picks out the one
 * OpenID Connect realm. start and stop call doStart and doStop, keep state, lastStatusChange and
 * actualPort current through resetState, and publish or withdraw the "http.<name>" discovery
 * service. enableCommitNotifier puts off a start or stop until the transaction commits, and
 * TransactionNotifier then runs it together with the web services.
 */
package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ByName key is unique, so at most one WebServer exists per name and getWebServer can ask for
 * a single result.
 */
@Managed
@Key(name = "ByName", fields = { "webServerName" }, unique = true, ordered = false)
public abstract class WebServer
{

    private static final Logger LOGGER = LoggerFactory.getLogger(WebServer.class);

    private static class WebServerAuthInfo
    {
        /**
         * Kept in a static field of a plain nested class rather than in a field of the object.
         * Every WebServer in this JVM therefore shares one map, and each setConfiguration call
         * replaces it for all of them.
         */
        static Map<String, String> webServiceAuthenticationRealmMap = new HashMap<String, String>();
    }

    // Wildcard address used when no listener address is set; the private getUrl swaps it for the
    // local host name.
    private static final String ALL_INTERFACES = "0.0.0.0";

    public enum State
    {
        STOPPED, STARTED
    }

    private final String webServerName;

    // Only start sets STARTED; resetState sets it back to STOPPED on construction, stop and
    // reload.
    private State state = State.STOPPED;

    // Milliseconds from System.currentTimeMillis, refreshed on every resetState call.
    private long lastStatusChange;

    // Configured port; getUrl prints actualPort instead.
    private long listenerPort = 0L;

    private String listenerAddress = "";

    private boolean webRelativeRedirectAllowed = true;

    private boolean webUIEnabled = true;

    private int webMaximumFileSizeMegabytes = WebServerConstants.WEB_MAXIMUM_FILE_SIZE_MEGABYTES;

    private int webMaximumFileCacheTimeMinutes = WebServerConstants.WEB_MAXIMUM_FILE_CACHE_TIME_MINUTES;

    private int webIdleConnectionTimeoutMinutes = WebServerConstants.WEB_IDLE_CONNECTION_TIMEOUT_MINUTES;

    private WebFileSizeHandling webFileSizeHandling = WebFileSizeHandling.LIMITED_FILE_SIZE;

    private WebFileCacheTimeHandling webFileCacheTimeHandling = WebFileCacheTimeHandling.TIMED_CACHE;

    private String webSecureCommunicationServerProfileName = "";

    private String webDefaultAuthenticationRealm;

    // Service name published by registerWebServer; null when nothing is published, and
    // removeWebServerService always clears it.
    private String registeredWebServer;

    // Bound port, set from outside through setActualPort; resetState puts it back to 0.
    private int actualPort;

    // The one OpenID Connect realm that setConfiguration finds among the web-service realms, or
    // null. TransactionNotifier starts the oidc web service only when it is set.
    private String oidcRealmName;

    public Optional<String> getOIDCRealmName()
    {
        return Optional.ofNullable(oidcRealmName);
    }

    public static WebServer getWebServer(final String name, LockMode lockMode)
    {
        // Queries the unique ByName key, so the result is the one server with exactly this name,
        // locked with lockMode.
        final KeyManager<WebServer> km = new KeyManager<>();
        final KeyQuery<WebServer> kq = km.createKeyQuery(WebServer.class, "ByName");

        final KeyFieldValueList fields = new KeyFieldValueList();
        fields.add("webServerName", name);
        kq.defineQuery(fields);

        return kq.getSingleResult(lockMode);
    }

    public enum WebFileSizeHandling
    {
        LIMITED_FILE_SIZE, UNLIMITED_FILE_SIZE, FILE_UPLOAD_NOT_ALLOWED
    }

    public enum WebFileCacheTimeHandling
    {
        TIMED_CACHE, CACHE_FOREVER, DO_NOT_CACHE
    }

    public enum Action
    {
        START, STOP
    }

    /**
     * Enable commit notifier for specified web server. After the current transaction commits, the web server starts or
     * stops with all deployed web services.
     *
     * @param webServer   The web server to start or stop with deployed web services
     * @param action      The action will be executed on the web server after commit
     */
    static void enableCommitNotifier(final WebServer webServer, final Action action)
    {
        // The key is transaction id, server and action, and it is unique. Two calls in one
        // transaction for the same server and action therefore yield one notifier, and the start
        // or stop runs once at commit. getOrCreateSingleResult creates the notifier only when the
        // query finds none. A START and a STOP in the same transaction are different keys and give
        // two notifiers.
        KeyManager<TransactionNotifier> km = new KeyManager<>();
        KeyQuery<TransactionNotifier> kq = km.createKeyQuery(TransactionNotifier.class, "ById");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("transactionId", Transaction.getIdentifier().toString());
        keyFields.add("webServer", webServer);
        keyFields.add("action", action);
        kq.defineQuery(keyFields);

        kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    public WebServer(final String name)
    {
        this.webServerName = name;

        // Sets STOPPED, stamps lastStatusChange and zeroes actualPort, so a new server begins with
        // the same values that stop leaves behind.
        resetState();

        this.registeredWebServer = null;
    }

    void start() throws WebServerException
    {
        // With assertions on, this runs only in the engine named System::administration; stop and
        // getWebServiceAuthenticationRealmMap carry the same check.
        assert System.getProperty("com.kabira.platform.engine.name")
                .equals("System::administration") : System.getProperty("com.kabira.platform.engine.name");

        // If the web server is not already running
        if (state.equals(State.STOPPED))
        {
            try
            {
                // Reset the state before starting
                resetState();

                // Start the web server
                doStart();
                // Set only after doStart returns, so a failing doStart leaves the server STOPPED.
                state = State.STARTED;

                LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEB_SERVER_STARTED_INFO, getUrl(true)));

                // Publishes "http.<name>" with the URL just logged. registerWebServer logs
                // discovery failures as warnings, so they do not fail the start.
                registerWebServer();
            }
            catch (Exception e)
            {
                // Any failure becomes one WebServerException. Its message names the action,
                // WEB_SERVER_NAME and the cause's localized message; the cause itself is not
                // passed on.
                throw new WebServerException(MessageFormat.format(WebServerMessageBundle.WEB_SERVER_START_STOP_ERROR,
                        Action.START, WebServerConstants.WEB_SERVER_NAME, e.getLocalizedMessage()));
            }
        }
    }

    void stop() throws WebServerException
    {
        assert System.getProperty("com.kabira.platform.engine.name")
                .equals("System::administration") : System.getProperty("com.kabira.platform.engine.name");

        // Both values are read before resetState sets state to STOPPED and actualPort to 0.
        // Without these copies, the check below and the logged port would see the reset values.
        final State previousState = state;
        final int currentPort = actualPort;

        // Resetting first means the server counts as STOPPED even if doStop throws.
        resetState();

        if (previousState == State.STARTED)
        {
            try
            {
                doStop();
                LOGGER.info(
                        MessageFormat.format(WebServerMessageBundle.WEB_SERVER_STOPPED_INFO,
                                getUrl(true).substring(0, (getUrl(true).lastIndexOf(":")) + 1) + currentPort));
            }
            catch (Exception e)
            {
                throw new WebServerException(MessageFormat.format(WebServerMessageBundle.WEB_SERVER_START_STOP_ERROR,
                        Action.STOP, WebServerConstants.WEB_SERVER_NAME, e.getLocalizedMessage()));
            }
            finally
            {
                // In finally, so the published service is withdrawn whether or not doStop
                // succeeds.
                removeWebServerService();
            }
        }
    }

    public void setConfiguration(final WebServerAttributes attributes)
    {
        listenerPort = attributes.listenerPort;
        listenerAddress = attributes.address;
        webRelativeRedirectAllowed = attributes.webRelativeRedirectAllowed;
        webUIEnabled = attributes.webUIEnabled;
        webMaximumFileSizeMegabytes = attributes.webMaximumFileSizeMegabytes;
        webMaximumFileCacheTimeMinutes = attributes.webMaximumFileCacheTimeMinutes;
        webSecureCommunicationServerProfileName = attributes.webSecureCommunicationServerProfileName;
        // The map from attributes is stored by reference, not copied, so the put below also lands
        // in the attributes' own map.
        WebServerAuthInfo.webServiceAuthenticationRealmMap = attributes.webServiceAuthenticationRealmMap;
        webFileSizeHandling = attributes.webFileSizeHandling;
        webFileCacheTimeHandling = attributes.webFileCacheTimeHandling;
        webIdleConnectionTimeoutMinutes = attributes.webIdleConnectionTimeoutMinutes;
        webDefaultAuthenticationRealm = attributes.webDefaultAuthenticationRealm;

        // The WebService authentication map must only contain one oidc entry.
        oidcRealmName = null;
        // Looks up every realm name of the map in the realm registry. The first OpenID Connect
        // realm is kept, and a different second one fails the assertion when assertions are on.
        // For {a=R1, b=R1, c=basic} with R1 an OIDCRealm, oidcRealmName becomes R1.
        for (final String realmName : WebServerAuthInfo.webServiceAuthenticationRealmMap.values())
        {
            if (realmName != null && ShiroRealmRegistry.getInstance().getRealm(realmName) instanceof OIDCRealm)
            {
                if (oidcRealmName == null)
                {
                    oidcRealmName = realmName;
                }
                else
                {
                    assert realmName.equals(oidcRealmName) : String.format(
                            "Only one OpenID Connect realm can be configured on web services, but got %s and %s", oidcRealmName,
                            realmName);
                }
            }
        }

        if (oidcRealmName != null)
        {
            // Adds an entry under the oidc web-service name, so a lookup for that service gives
            // the same realm; in the example the map gains oidc=R1.
            WebServerAuthInfo.webServiceAuthenticationRealmMap.put(WebServerConstants.WEB_SERVICE_OIDC, oidcRealmName);
        }
    }

    public State getState()
    {
        return state;
    }

    public long getLastStatusChange()
    {
        return lastStatusChange;
    }

    public String getRegisteredWebServerServiceName()
    {
        return registeredWebServer;
    }

    public void reload()
    {
        // resetState leaves the server marked STOPPED with actualPort 0 before doReload runs.
        resetState();

        doReload();
    }

    private void resetState()
    {
        this.state = State.STOPPED;
        this.lastStatusChange = System.currentTimeMillis();

        this.actualPort = 0;
    }

    @Asynchronous
    private void registerWebServer()
    {
        // Write-locks this object before registeredWebServer changes.
        Transaction.writeLockObject(this);
        try
        {
            String serviceName = getServiceName();
            final String address = getUrl(true);
            final Publish pub = new Publish();
            // The second argument is the literal "http", whatever scheme the URL carries.
            pub.add(serviceName, "http", Optional.of(address), Optional.empty());

            // Remember the registered service name
            registeredWebServer = serviceName;
        }
        catch (DiscoveryException e)
        {
            // On failure registeredWebServer keeps its earlier value, and the server stays
            // running.
            LOGGER.warn(MessageFormat.format(WebServerMessageBundle.WEB_SERVER_REGISTER_SERVICE_FAILURE_WARN,
                    getServiceName(), LoggingHelpers.throwableToString(e, true, null)));
        }
    }

    private String getUrl(final String scheme, final String host, final int port, final boolean includeScheme)
    {
        final StringBuilder url = new StringBuilder();
        if (includeScheme)
        {
            // Without the scheme the result begins at "//", e.g. "//<host>:8443".
            url.append(scheme);
            url.append(":");
        }

        String hostName = host;
        if (hostName.equals(ALL_INTERFACES))
        {
            try
            {
                final InetAddress address = InetAddress.getLocalHost();
                hostName = address.getHostName();
            }
            catch (final UnknownHostException e)
            {
                // keep the wildcard address
            }
        }
        url.append("//");
        url.append(hostName);
        url.append(":");
        url.append(port);

        return url.toString();
    }

    @Asynchronous
    private void removeWebServerService()
    {
        Transaction.writeLockObject(this);
        if (registeredWebServer != null)
        {
            try
            {
                final Publish pub = new Publish();
                pub.remove(registeredWebServer);
            }
            catch (DiscoveryException e)
            {
                LOGGER.warn(MessageFormat.format(WebServerMessageBundle.WEB_SERVER_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN,
                        registeredWebServer, LoggingHelpers.throwableToString(e, true, null)));
            }
        }
        // Cleared even when nothing was published or the removal failed, so a later stop does not
        // try the removal again.
        registeredWebServer = null;
    }

    public String getServiceName()
    {
        // For a server named A this returns "http.A".
        return "http." + webServerName;
    }

    public String getName()
    {
        return webServerName;
    }

    public int getActualPort()
    {
        return actualPort;
    }

    public long getListenerPort()
    {
        return listenerPort;
    }

    public void setActualPort(final int port)
    {
        actualPort = port;
    }

    public String getListenerAddress()
    {
        return listenerAddress;
    }

    public boolean isWebRelativeRedirectAllowed()
    {
        return webRelativeRedirectAllowed;
    }

    public boolean getWebUIEnabled()
    {
        return webUIEnabled;
    }

    public int getWebMaximumFileSizeMegabytes()
    {
        return webMaximumFileSizeMegabytes;
    }

    public int getWebMaximumFileCacheTimeMinutes()
    {
        return webMaximumFileCacheTimeMinutes;
    }

    public int getWebIdleConnectionTimeoutMinutes()
    {
        return webIdleConnectionTimeoutMinutes;
    }

    public String getWebSecureCommunicationServerProfileName()
    {
        assert webSecureCommunicationServerProfileName != null;

        return webSecureCommunicationServerProfileName;
    }

    public Map<String, String> getWebServiceAuthenticationRealmMap()
    {
        assert System.getProperty("com.kabira.platform.engine.name")
                .equals("System::administration") : System.getProperty("com.kabira.platform.engine.name");

        // Returns a read-only view of the map held at call time. A later setConfiguration installs
        // a different map, which an earlier view does not see.
        return Collections.unmodifiableMap(WebServerAuthInfo.webServiceAuthenticationRealmMap);
    }

    public WebFileSizeHandling getWebFileSizeHandling()
    {
        return webFileSizeHandling;
    }

    public WebFileCacheTimeHandling getWebFileCacheTimeHandling()
    {
        return webFileCacheTimeHandling;
    }

    @Pinned
    public String getWebDefaultAuthenticationRealm()
    {
        // The field has no initializer, so it is null until setConfiguration runs; with assertions
        // on, an earlier read fails here.
        assert webDefaultAuthenticationRealm != null;

        return webDefaultAuthenticationRealm;
    }

    @Pinned
    public String getWebServiceRealmName(final String webServiceName)
    {
        // Services missing from the map fall back to the default realm; TransactionNotifier does
        // the same lookup before starting each service.
        return WebServerAuthInfo.webServiceAuthenticationRealmMap.getOrDefault(webServiceName, webDefaultAuthenticationRealm);
    }

    public String getUrl(boolean includeScheme)
    {
        // Uses the bound port, not listenerPort, so before setActualPort the URL ends in :0.
        final int port = getActualPort();
        String scheme;
        // A non-empty secure communication profile name switches the scheme to https.
        if (webSecureCommunicationServerProfileName.isEmpty())
        {
            scheme = "http";
        }

        else
        {
            scheme = "https";
        }

        String url;
        // A null or empty listener address is treated as the wildcard, so the URL shows the local
        // host name.
        if (listenerAddress == null || listenerAddress.length() == 0)
        {
            url = getUrl(scheme, ALL_INTERFACES, port, includeScheme);
        }
        else
        {
            url = getUrl(scheme, listenerAddress, port, includeScheme);
        }

        return url;
    }

    // Hooks for the concrete server; start, stop and reload call doStart, doStop and doReload.
    protected abstract void doReload();

    protected abstract void doStart() throws Exception;

    protected abstract void findAndDeployAdminWebServicesOnNodeInstall();
    
    public abstract Map<ResponseStatus, Map<String, Long>> getWebServicesRequestMap();

    public abstract void resetWebServicesRequestStatistic(String webServiceName);

    public abstract Map<String, Integer> getWebServerStatistics();

    protected abstract void startExistingWebServices();

    protected abstract void doStop() throws Exception;

    protected abstract void stopExistingWebServices();
    
    protected abstract int getServerPort();

    /** Enum for response statuses */
    public enum ResponseStatus
    {
        /** Informational */
        INFORMATIONAL,
        /** Successful */
        SUCCESSFUL,
        /** Redirect */
        REDIRECTS,
        /** Client Errors */
        CLIENT_ERRORS,
        /** Server Errors */
        SERVER_ERRORS;
    }

}
