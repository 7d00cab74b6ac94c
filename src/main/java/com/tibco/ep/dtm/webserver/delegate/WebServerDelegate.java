package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegate for web servers deployed in the node
 *
 */
@Key(name = "ByName", fields = "webServerDelegateName", unique = true, ordered = false)
public class WebServerDelegate extends kabira.platform.nodeplugin.WebServerDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebServerDelegate.class);

    /**
     * This is the ByName key field. The same name is used to look up the WebServer.
     */
    final private String webServerDelegateName;

    /**
     * Enabled by default, so the component notifier can start the server before any configuration
     * update arrives.
     */
    private boolean webServerEnabled = true;

    // This reflects whether the web server needs to be restarted due to changed attributes.
    private boolean needRestart = false;

    public WebServerDelegate(@KeyField(fieldName = "webServerDelegateName") String webServerDelegateName) {
        this.webServerDelegateName = webServerDelegateName;
    }

    public String getAddress() {
        // Stays null unless the server exists and is STARTED.
        String address = null;

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.READLOCK);

        // Check if the web server is running
        if (webServer != null && webServer.getState() == WebServer.State.STARTED) {

            // Get the address
            address = webServer.getUrl(true);
        }

        // Return the address
        return address;
    }

    public boolean isRunning() {
        // False both when no web server has this name and when it exists in any state other than
        // STARTED.
        boolean running = false;

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.READLOCK);

        // Check if the web server is running
        if (webServer != null && webServer.getState() == WebServer.State.STARTED) {
            running = true;
        }

        // Return whether the web server is running
        return running;
    }

    @Pinned
    public int getPortNumber() {

        // Ensure that we are running in the administration engine
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
                System.getProperty("com.kabira.platform.engine.name");

        // Stays 0 when the server is missing or not in STARTED state.
        int portNumber = 0;

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.READLOCK);

        // Check if the web server is running
        if (webServer != null && webServer.getState() == WebServer.State.STARTED) {

            // Get the port number
            portNumber = webServer.getActualPort();
        }

        // Return the port number
        return portNumber;
    }

    /**
     * Reports the last configured enabled flag, not whether the server is running.
     */
    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }

    /**
     * A method called by the node web server component notifier to start the web server, if the web server
     * has been enabled.
     *
     * @throws WebServerException
     *      Error during startup
     */
    @Pinned
    public void startWebServerByComponentNotifier() throws WebServerException {

        // Ensure that we are running in the administration engine
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
                System.getProperty("com.kabira.platform.engine.name");

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.WRITELOCK);

        // With assertions disabled, a missing server fails with NullPointerException at getState
        // below.
        assert webServer != null : this;

        // Check if the web server is enabled and if not yet started
        if (webServerEnabled &&
                webServer.getState().equals(WebServer.State.STOPPED)) {

            // Start the web server
            webServer.start();

            // Find and deploy the Admin web services once the web server has been started.
            webServer.findAndDeployAdminWebServicesOnNodeInstall();
        }
    }

    /**
     * A method called by the node web server component notifier to stop the web server.
     */
    @Pinned
    public void stopWebServerByComponentNotifier() {

        // Ensure that we are running in the administration engine
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
                System.getProperty("com.kabira.platform.engine.name");

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.WRITELOCK);

        // Every WebService in the extent is deleted, whether deployed or not. Only deployed ones
        // are also removed from service discovery.
        try {

            // Check if the web server is running
            if (webServer.getState().equals(WebServer.State.STARTED)) {

                // Deregister and delete all web services
                for (final WebService webService : ManagedObject.extent(WebService.class, LockMode.WRITELOCK)) {

                    // Check if the web service is deployed
                    if (webService.isDeployed()) {
                        // Mark the web service as no longer deployed
                        webService.setDeployed(false);

                        // Remove web service as a registered service
                        try {
                            // A discovery failure is only logged. The service is still deleted,
                            // and the loop and the server stop carry on.
                            new Publish().remove(webService.getFullName());
                        } catch (final DiscoveryException e) {
                            LOGGER.warn(MessageFormat.format(
                                    WebServerMessageBundle.WEBSERVICE_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN,
                                    webService.getFullName(),
                                    LoggingHelpers.throwableToString(e, true, null)));
                        }
                    }

                    // delete the web service
                    ManagedObject.delete(webService);

                }

                // Stop the tracked web server
                webServer.stop();

            }
        } catch (final WebServerException e) {
            // A stop failure is logged at info level and not rethrown, so callers get no
            // exception.
            LOGGER.info(e.getMessage());
        }
    }

    /**
     * A method called by the node web server component notifier when the configuration has been updated.
     *
     * @param isEnabled
     *      Web server is enabled
     * @param listenerPort
     *      The node's web server listener port
     * @param listenerAddress
     *      The node's web server listener address
     * @param isWebRelativeRedirectAllowed
     *      Whether relative redirects are allowed
     * @param isWebUIEnabled
     *      Whether node web server UI is enabled
     * @param fileSizeHandling
     *      The handling for web maximum file size
     * @param maximumFileSizeMegabytes
     *      The maximum size of a web file in megabytes
     * @param fileCacheTimeHandling
     *      The handling for web maximum file cache time
     * @param maximumFileCacheTimeMinutes
     *      The maximum cache time of a file in minutes
     * @param idleConnectionTimeoutMinutes
     *      The idle connection timeout setting in minutes for the listener connection.
     * @param secureCommunicationServerProfileName
     *      The server profile name used for secure communication.
     * @param webServices
     *      The list of web services in the realm.
     * @param webServiceAuthenticationRealmNames
     *      The list of authentication realm names corresponding to the list of web services.
     */
    @Pinned
    public void updateWebServerByConfigurationNotifier(boolean isEnabled,
                                                       long listenerPort,
                                                       String listenerAddress,
                                                       boolean isWebRelativeRedirectAllowed,
                                                       boolean isWebUIEnabled,
                                                       WebServer.WebFileSizeHandling fileSizeHandling,
                                                       int maximumFileSizeMegabytes,
                                                       WebServer.WebFileCacheTimeHandling fileCacheTimeHandling,
                                                       int maximumFileCacheTimeMinutes,
                                                       int idleConnectionTimeoutMinutes,
                                                       String secureCommunicationServerProfileName,
                                                       String[] webServices,
                                                       String[] webServiceAuthenticationRealmNames) {

        // Service names and realm names are paired by index. This is only an assertion. With
        // assertions disabled, a shorter realm array throws ArrayIndexOutOfBoundsException in the
        // loop below, and extra realm names are ignored.
        assert webServices.length == webServiceAuthenticationRealmNames.length :
                String.format("the number of webServices [%s] is not equal to the number of webServiceAuthenticationRealmNames [%s]",
                        String.join(",", webServices), String.join(",", webServiceAuthenticationRealmNames));

        // Convert arrays to maps.
        Map<String, String> webServiceAuthenticationRealmMap = new HashMap<>();
        // A service name listed twice keeps the realm at its last index. For example, ["a","a"]
        // with ["r1","r2"] gives {a=r2}.
        for (int i = 0; i < webServices.length; i++) {
            webServiceAuthenticationRealmMap.put(webServices[i], webServiceAuthenticationRealmNames[i]);
        }
        // Call the common implementation of updateWebServerByConfigurationNotifier method.
        updateWebServerByConfigurationNotifier(isEnabled, listenerPort, listenerAddress, isWebRelativeRedirectAllowed,
                isWebUIEnabled, fileSizeHandling, maximumFileSizeMegabytes, fileCacheTimeHandling,
                maximumFileCacheTimeMinutes, idleConnectionTimeoutMinutes,
                secureCommunicationServerProfileName,
                webServiceAuthenticationRealmMap);
    }

    /**
     * A method called by the node web server component notifier when the configuration has been updated.
     *
     * @param isEnabled
     *      Web server is enabled
     * @param listenerPort
     *      The node's web server listener port
     * @param listenerAddress
     *      The node's web server listener address
     * @param isWebRelativeRedirectAllowed
     *      Whether relative redirects are allowed
     * @param isWebUIEnabled
     *      Whether node web server UI is enabled
     * @param fileSizeHandling
     *      The handling for web maximum file size
     * @param maximumFileSizeMegabytes
     *      The maximum size of a web file in megabytes
     * @param fileCacheTimeHandling
     *      The handling for web maximum file cache time
     * @param maximumFileCacheTimeMinutes
     *      The maximum cache time of a file in minutes
     * @param idleConnectionTimeoutMinutes
     *      The idle connection timeout setting in minutes for the listener connection.
     * @param secureCommunicationServerProfileName
     *      The server profile name used for secure communication.
     * @param webServiceAuthenticationRealmMap
     *      The map of web services and corresponding authentication realm name.
     */
    @Pinned
    public void updateWebServerByConfigurationNotifier(boolean isEnabled,
                                                       long listenerPort,
                                                       String listenerAddress,
                                                       boolean isWebRelativeRedirectAllowed,
                                                       boolean isWebUIEnabled,
                                                       WebServer.WebFileSizeHandling fileSizeHandling,
                                                       int maximumFileSizeMegabytes,
                                                       WebServer.WebFileCacheTimeHandling fileCacheTimeHandling,
                                                       int maximumFileCacheTimeMinutes,
                                                       int idleConnectionTimeoutMinutes,
                                                       String secureCommunicationServerProfileName,
                                                       Map<String, String> webServiceAuthenticationRealmMap) {
        // Ensure that we are running in the administration engine
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
                System.getProperty("com.kabira.platform.engine.name");

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.WRITELOCK);

        assert webServer != null : this;

        // The enabled flag is stored on the delegate, so later calls to
        // startWebServerByComponentNotifier and startWebServer see the new value.
        webServerEnabled = isEnabled;

        // Web server configuration attributes.
        WebServerAttributes configAttributes = createWebServerAttributes(listenerPort, listenerAddress, isWebRelativeRedirectAllowed,
                isWebUIEnabled, fileSizeHandling, maximumFileSizeMegabytes, fileCacheTimeHandling,
                maximumFileCacheTimeMinutes, idleConnectionTimeoutMinutes,
                secureCommunicationServerProfileName, webServiceAuthenticationRealmMap, DTMAdminAuthenticator.getOrCreate().getRealmName());

        // needsRestart only ever sets this flag to true, so it must be cleared first. Without
        // this, a restart flagged by an earlier update would repeat on every later update.
        needRestart = false;

        // If the web server is started, check whether the new attributes require a restart.
        if (webServerEnabled && webServer.getState().equals(WebServer.State.STARTED)) {
            // This runs before setConfiguration below, so the new attributes are compared with
            // what the server reports before the change. A disabled or non-started server skips
            // the comparison, and needRestart stays false.
            needsRestart(webServer, configAttributes);
        }

        // Change server configuration.
        webServer.setConfiguration(configAttributes);

        // Start, restart or stop the web server on commit.
        if (webServerEnabled) {
            // isRunning reads the server state again inside this transaction. A server that is not
            // running only gets START. A running server gets STOP and then START, in that order,
            // and only when needsRestart found a difference. Otherwise no commit action is queued
            // and the new configuration simply stays in place.
            if (!isRunning()) {
                WebServer.enableCommitNotifier(webServer, WebServer.Action.START);
            } else if (needRestart) {
                WebServer.enableCommitNotifier(webServer, WebServer.Action.STOP);
                WebServer.enableCommitNotifier(webServer, WebServer.Action.START);
            }
        } else { // No need to start after stopping the WebServer.
            // Disabling always queues STOP, whether or not the server is currently started.
            WebServer.enableCommitNotifier(webServer, WebServer.Action.STOP);
        }
    }

    /**
     * A method used to re-apply the current web server configuration and start the web server.
     */
    @Pinned
    public void updateWebServerByConfigurationNotifier() {
        // Ensure that we are running in the administration engine
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
                System.getProperty("com.kabira.platform.engine.name");

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.WRITELOCK);

        assert webServer != null : this;

        // Save the original state
        WebServer.State webServerOriginalState = webServer.getState();

        // Re-applying always marks the delegate enabled, even if the last configuration update
        // disabled it.
        webServerEnabled = true;

        // Get existing WebServer configuration attributes.
        WebServerAttributes existingAttributes = createWebServerAttributes(webServer.getListenerPort(),
                webServer.getListenerAddress(), webServer.isWebRelativeRedirectAllowed(), webServer.getWebUIEnabled(),
                webServer.getWebFileSizeHandling(), webServer.getWebMaximumFileSizeMegabytes(),
                webServer.getWebFileCacheTimeHandling(), webServer.getWebMaximumFileCacheTimeMinutes(), webServer.getWebIdleConnectionTimeoutMinutes(),
                webServer.getWebSecureCommunicationServerProfileName(), webServer.getWebServiceAuthenticationRealmMap(),
                webServer.getWebDefaultAuthenticationRealm());
        // Change server configuration.
        webServer.setConfiguration(new WebServerAttributes());

        needRestart = false;
        // The existing values were captured before setConfiguration replaced the configuration
        // with a new WebServerAttributes. This compares the server after that replacement with the
        // captured values. START is always queued. STOP is queued ahead of it only when the server
        // was not STOPPED and a difference was found.
        needsRestart(webServer, existingAttributes);

        // Stop server only if the web server was not stopped and needs to be restarted.
        if (webServerOriginalState != WebServer.State.STOPPED &&
                needRestart) {
            // To stop the server, enable commit notifier.
            WebServer.enableCommitNotifier(webServer, WebServer.Action.STOP);
        }

        // To start the server, enable commit notifier.
        WebServer.enableCommitNotifier(webServer, WebServer.Action.START);

    }

    /**
     * A method used to start the web server.
     *
     * @throws WebServerException
     *      Error during startup
     */
    @Pinned
    public void startWebServer() throws WebServerException {

        // Ensure that we are running in the administration engine
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
                System.getProperty("com.kabira.platform.engine.name");

        // Callers must not start a disabled delegate. This is checked only when assertions are
        // enabled.
        assert webServerEnabled : this;

        // Lock the web server
        final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.WRITELOCK);

        assert webServer != null : this;

        // Start the web server
        webServer.start();

        // Re-deploy web services
        webServer.startExistingWebServices();
    }

    /**
     * A method used to stop the web server.
     *
     * @throws WebServerException
     *      Error during stop
     */
    @Pinned
    public void stopWebServer() throws WebServerException {
        // Ensure that we are running in the administration engine
        assert System.getProperty("com.kabira.platform.engine.name").equals("System::administration") :
                System.getProperty("com.kabira.platform.engine.name");

        // Check if the web server is running
        if (isRunning()) {

            // Lock the web server
            final WebServer webServer = WebServer.getWebServer(webServerDelegateName, LockMode.WRITELOCK);

            // Un-deploy existing web services
            webServer.stopExistingWebServices();

            // Stop the web server
            webServer.stop();
        }
    }

    /**
     * The delegate is keyed by the node name, and ByName is unique, so there is at most one per
     * node. It is read with NOLOCK, so callers hold no lock on it.
     */
    public static WebServerDelegate getWebServerDelegate() {
        KeyManager<WebServerDelegate> km = new KeyManager<>();
        KeyQuery<WebServerDelegate> kq = km.createKeyQuery(WebServerDelegate.class, "ByName");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("webServerDelegateName", System.getProperty("com.kabira.platform.node.name"));
        kq.defineQuery(keyFields);
        return kq.getSingleResult(LockMode.NOLOCK);
    }

    /**
     * Helper method to create WebServerAttributes object.
     *
     * @param listenerPort
     *      The listener port.
     * @param listenerAddress
     *      The listener address.
     * @param isWebRelativeRedirectAllowed
     *      Whether relative redirects are allowed.
     * @param isWebUIEnabled
     *      Whether web UI is enabled.
     * @param fileSizeHandling
     *      The file size handling.
     * @param maximumFileSizeMegabytes
     *      The maximum file size.
     * @param fileCacheTimeHandling
     *      The file cache time handling.
     * @param maximumFileCacheTimeMinutes
     *      The maximum file cache time.
     * @param idleConnectionTimeoutMinutes
     *      The idle connection timeout setting in minutes.
     * @param secureCommunicationServerProfileName
     *      The server profile name used for secure communication.
     * @param webServiceAuthenticationRealmMap
     *      The map of web services and corresponding authentication realm name.
     * @param defaultAuthenticationRealm
     *      The default authentication realm.
     * @return
     *      The WebServerAttributes object.
     */
    private WebServerAttributes createWebServerAttributes(long listenerPort, String listenerAddress,
                                                          boolean isWebRelativeRedirectAllowed,
                                                          boolean isWebUIEnabled,
                                                          WebServer.WebFileSizeHandling fileSizeHandling,
                                                          int maximumFileSizeMegabytes,
                                                          WebServer.WebFileCacheTimeHandling fileCacheTimeHandling,
                                                          int maximumFileCacheTimeMinutes,
                                                          int idleConnectionTimeoutMinutes,
                                                          String secureCommunicationServerProfileName,
                                                          Map<String, String> webServiceAuthenticationRealmMap,
                                                          String defaultAuthenticationRealm) {
        return new WebServerAttributes(listenerPort, listenerAddress, isWebRelativeRedirectAllowed, isWebUIEnabled, fileSizeHandling, maximumFileSizeMegabytes, fileCacheTimeHandling, maximumFileCacheTimeMinutes, idleConnectionTimeoutMinutes, secureCommunicationServerProfileName, webServiceAuthenticationRealmMap, defaultAuthenticationRealm);
    }

    /**
     * Compares and identifies if the corresponding properties of {@link WebServer} would need to be restarted.
     * If any of the set fields of {@link WebServerAttributes} is different from the web server properties then
     * the server would need to be restarted.
     *
     * @param webServer
     *      The WebServer instance.
     * @param attributes
     *      The {@link WebServerAttributes} object.
     */
    private void needsRestart(final WebServer webServer, final WebServerAttributes attributes) {

        // Restart web server if the listenerPort fields of WebServerAttributes are set and are different.
        if (attributes.listenerPort != 0 &&
                webServer.getActualPort() != attributes.listenerPort) {
            // A listenerPort of 0 skips this check. The comparison uses the port the server
            // actually bound, not its configured port. For example, a new port of 8080 while the
            // server is bound to 8008 flags a restart.
            needRestart = true;
            // Each check returns at the first difference found. This method never clears
            // needRestart, so callers reset it before calling.
            return;
        }

        // Restart web server if the address field of WebServerAttributes is different.
        if (!Objects.equals(webServer.getListenerAddress(), attributes.address)) {
            needRestart = true;
            return;
        }

        // Restart web server if secure communication server profile name is different.
        if (!Objects.equals(attributes.webSecureCommunicationServerProfileName, webServer.getWebSecureCommunicationServerProfileName())) {
            needRestart = true;
            return;
        }

        // Restart web server if webRelativeRedirectAllowed is different.
        if (attributes.webRelativeRedirectAllowed != webServer.isWebRelativeRedirectAllowed()) {
            needRestart = true;
            return;
        }

        // Restart web server if isWebUIEnabled is different.
        if (attributes.webUIEnabled != webServer.getWebUIEnabled()) {
            needRestart = true;
            return;
        }

        // Unlike the Objects.equals checks above, this calls equals on the server's default realm,
        // so that value must be non-null here.
        if (!webServer.getWebDefaultAuthenticationRealm().equals(attributes.webDefaultAuthenticationRealm)) {
            needRestart = true;
            return;
        }

        // Restart web server if Map webServiceAuthenticationRealmNames is modified.
        if (webServer.getWebServiceAuthenticationRealmMap().size() != attributes.webServiceAuthenticationRealmMap.size()) {
            needRestart = true;
            return;
        } else {
            // With equal sizes, every new entry must map to the same realm on the server. For
            // example, new {a=r1} against the server's {a=r2}, or against {b=r1}, flags a restart.
            // A null realm on the server for a matching key also counts as a change.
            for (Map.Entry<String, String> entry : attributes.webServiceAuthenticationRealmMap.entrySet()) {
                if (!webServer.getWebServiceAuthenticationRealmMap().containsKey(entry.getKey()) ||
                        (webServer.getWebServiceAuthenticationRealmMap().get(entry.getKey()) == null ||
                                !webServer.getWebServiceAuthenticationRealmMap().get(entry.getKey()).equals(entry.getValue()))) {
                    needRestart = true;
                    return;
                }

            }
        }
    }

    /**
     * Also serves as the message of the assertions that pass this.
     */
    @Override
    public String toString() {
        return "WebServerDelegate{" +
                "webServerDelegateName='" + webServerDelegateName + '\'' +
                ", webServerEnabled=" + webServerEnabled +
                ", needRestart=" + needRestart +
                '}';
    }
}
