/*
 * Tests the delegate and the Jetty server end to end over real HTTP on 127.0.0.1. Before each
 * test, the system directory is emptied and a fresh server and delegate are created. Every call
 * that changes state runs inside a transaction. WARs are written on the fly with an index.html and
 * an API document, so both the content and the documentation link can be fetched. Checks that
 * depend on the one-second deploy scan are polled. Cleanup stops the server, reloads it to release
 * any Jetty server still held, and deletes every managed object, so no test sees another's state.
 */
package com.tibco.ep.dtm.webserver.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The delegate's jobs, run through the runtime stand-in as the node joins them: the working directory is target/.
 */
class WebServerDelegateTest
{
    private static final String ADMINISTRATION = "System::administration";

    /**
     * The same JSON is written into each WAR and expected back from the documentation address. An
     * exact body match therefore shows that the document came from the WAR.
     */
    private static final String API_DOCUMENT = "{\"openapi\":\"3.0.0\"}";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private WebServer server;

    private WebServerDelegate delegate;

    /**
     * Lets a lambda throw checked exceptions into a transaction's run().
     */
    interface Work
    {
        void run() throws Exception;
    }

    @BeforeEach
    void createNode() throws Exception
    {
        final Path system = Path.of(WebServerConstants.CONTEXT_SYSTEM);
        if (Files.exists(system))
        {
            try (var paths = Files.walk(system))
            {
                // Reverse order lists children before their parents, for example system/a/b before
                // system/a. This is needed because File.delete fails on a directory that is not
                // empty.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        transaction(() -> {
            server = new JettyWebServer(WebServerConstants.WEB_SERVER_NAME);
            ManagedObject.register(server);
            delegate = new WebServerDelegate(WebServerConstants.WEB_SERVER_NAME);
        });
    }

    @AfterEach
    void removeNode() throws Exception
    {
        // The server is stopped first, which also deletes the web services. Then reload releases
        // Jetty if a test left a failed start behind. Finally every remaining managed object,
        // server and delegate included, is deleted.
        transaction(() -> delegate.stopWebServerByComponentNotifier());
        server.reload();
        ManagedObject.extent(Object.class, LockMode.NOLOCK).forEach(ManagedObject::delete);
    }

    @Test
    void configurationUpdateStartsServerAfterCommitAndServesWebServices() throws Exception
    {
        final WebService hello = webService("hello", ADMINISTRATION, "Hello");

        transaction(() -> {
            configureInTransaction(true, 0, new String[0], new String[0]);
            // The server is not running yet inside the transaction, because the delegate starts it
            // only after commit.
            assertFalse(delegate.isRunning());
        });

        assertTrue(delegate.isRunning());
        // Port 0 was requested, so the address carries the port actually bound.
        assertEquals("http://127.0.0.1:" + delegate.getPortNumber(), delegate.getAddress());
        awaitContent(hello.getBaseURL() + "/index.html", "Hello");
        assertEquals(API_DOCUMENT, get(hello.getDocumentationAddress().get()).body());
        assertEquals("http." + WebServerConstants.WEB_SERVER_NAME, server.getRegisteredWebServerServiceName());
    }

    @Test
    void updateWhileRunningRestartsOnlyWhenASettingChanges() throws Exception
    {
        configure(true, 0, new String[0], new String[0]);
        // An unchanged status-change time after the identical update shows the server was not
        // restarted.
        final long lastStatusChange = server.getLastStatusChange();
        final int port = delegate.getPortNumber();

        configure(true, 0, new String[0], new String[0]);
        assertEquals(lastStatusChange, server.getLastStatusChange());
        assertEquals(port, delegate.getPortNumber());

        // The port is free when picked, but nothing reserves it until the server binds.
        final int newPort = freePort();
        configure(true, newPort, new String[0], new String[0]);
        assertEquals(newPort, delegate.getPortNumber());
        assertEquals(404, get("http://127.0.0.1:" + newPort + "/none").statusCode());
        // Nothing listens on the old port any more, so the connection is refused and send throws
        // IOException.
        assertThrows(IOException.class, () -> get("http://127.0.0.1:" + port + "/none"));
    }

    @Test
    void disablingUpdateStopsServer() throws Exception
    {
        configure(true, 0, new String[0], new String[0]);
        final int port = delegate.getPortNumber();

        configure(false, 0, new String[0], new String[0]);

        assertFalse(delegate.isRunning());
        // A stopped server has no address.
        assertNull(delegate.getAddress());
        assertThrows(IOException.class, () -> get("http://127.0.0.1:" + port + "/none"));
    }

    @Test
    void reapplyStartsServerWithDefaultConfiguration() throws Exception
    {
        configure(true, freePort(), new String[0], new String[0]);
        configure(false, 0, new String[0], new String[0]);

        // The no-argument update re-enables the server with the default settings: an empty
        // listener address (all interfaces) and port 0. This replaces the fixed port set before.
        transaction(() -> delegate.updateWebServerByConfigurationNotifier());

        assertTrue(delegate.isRunning());
        assertTrue(delegate.isWebServerEnabled());
        assertEquals("", server.getListenerAddress());
        assertEquals(0L, server.getListenerPort());
        assertEquals(404, get("http://127.0.0.1:" + delegate.getPortNumber() + "/none").statusCode());
    }

    @Test
    void componentNotifierDeploysAdministrationWebServicesAndStopDeletesThem() throws Exception
    {
        final WebService admin = webService("admin", ADMINISTRATION, "Admin");
        final WebService other = webService("other", "other-engine", "Other");

        // The component-notifier start deploys only the service whose engine is the administration
        // engine.
        transaction(() -> delegate.startWebServerByComponentNotifier());
        assertTrue(delegate.isRunning());
        assertTrue(admin.isDeployed());
        assertFalse(other.isDeployed());

        transaction(() -> delegate.stopWebServerByComponentNotifier());
        assertFalse(delegate.isRunning());
        // The component-notifier stop deletes the WebService objects as well as stopping the
        // server.
        assertTrue(ManagedObject.extent(WebService.class, LockMode.NOLOCK).isEmpty());
    }

    @Test
    void startWebServerRedeploysAndStopWebServerUndeploys() throws Exception
    {
        final WebService admin = webService("admin", ADMINISTRATION, "Admin");
        final WebService other = webService("other", "other-engine", "Other");

        // Unlike the component-notifier pair, this starts every service whatever its engine, and
        // the matching stop keeps the objects.
        transaction(() -> delegate.startWebServer());
        assertTrue(delegate.isRunning());
        assertTrue(admin.isDeployed());
        assertTrue(other.isDeployed());

        transaction(() -> delegate.stopWebServer());
        assertFalse(delegate.isRunning());
        assertFalse(admin.isDeployed());
        assertFalse(other.isDeployed());
    }

    @Test
    void restartedWebServiceServesItsNewWAR() throws Exception
    {
        final WebService hello = webService("hello", ADMINISTRATION, "Hello");
        configure(true, 0, new String[0], new String[0]);
        awaitContent(hello.getBaseURL() + "/index.html", "Hello");

        transaction(() -> delegate.stopWebServer());
        // The WAR is rewritten at the same path under wars, so the restart deploys the new
        // content.
        writeWAR("hello", "Hello again");
        transaction(() -> delegate.startWebServer());

        awaitContent(hello.getBaseURL() + "/index.html", "Hello again");
    }

    @Test
    void statisticsCountRequestsByStatusAndResetPerWebService() throws Exception
    {
        final WebService hello = webService("hello", ADMINISTRATION, "Hello");
        configure(true, 0, new String[0], new String[0]);
        awaitContent(hello.getBaseURL() + "/index.html", "Hello");
        // Polling in awaitContent was counted too, so the count is reset before the measured
        // requests.
        server.resetWebServicesRequestStatistic("hello");

        assertEquals(200, get(hello.getBaseURL() + "/index.html").statusCode());
        assertEquals(404, get(hello.getBaseURL() + "/missing").statusCode());

        // The counter runs when the response begins, before the client receives it, so these
        // counts need no wait.
        assertEquals(1L, count(WebServer.ResponseStatus.SUCCESSFUL));
        assertEquals(1L, count(WebServer.ResponseStatus.CLIENT_ERRORS));
        // Jetty's own figures can lag the response the client already has, so they are polled.
        await(() -> server.getWebServerStatistics()
                .get(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_4XX_RESPONSE_STATUS) > 0);
        final Map<String, Integer> statistics = server.getWebServerStatistics();
        assertTrue(statistics.get(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_2XX_RESPONSE_STATUS) > 0);
        // At least 2, because the polling requests also count and Jetty's totals are never reset
        // here.
        assertTrue(statistics.get(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS) >= 2);

        server.resetWebServicesRequestStatistic("hello");
        // Reset removes the name, and count turns an absent name into 0.
        assertEquals(0L, count(WebServer.ResponseStatus.SUCCESSFUL));
        assertEquals(0L, count(WebServer.ResponseStatus.CLIENT_ERRORS));
    }

    @Test
    void webServiceRemovesItsWARAndAPIDocument() throws Exception
    {
        final WebService hello = webService("hello", ADMINISTRATION, "Hello");
        configure(true, 0, new String[0], new String[0]);
        final File war = new File(WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY, "hello.war");
        // The WAR is copied under its service name, and its API document ends up in the API
        // documents directory as name.json.
        final File apiDocument = new File(WebServerConstants.API_DOCUMENTS_DIRECTORY, "hello.json");
        assertTrue(war.isFile());
        assertTrue(apiDocument.isFile());

        hello.removeWARFromDeployDirectory();
        hello.removeAPIDocFromAPIDocDirectory();

        assertFalse(war.exists());
        assertFalse(apiDocument.exists());
    }

    @Test
    void oidcWebServiceStartsOnlyWithAnOIDCRealm() throws Exception
    {
        final WebService oidc = webService(WebServerConstants.WEB_SERVICE_OIDC, ADMINISTRATION, "OIDC");
        final String[] webServices = { "hello" };
        // The realm is named in the configuration but not registered yet, so the OIDC service is
        // not started while the server still runs.
        final String[] realms = { "oidc-realm" };

        configure(true, 0, webServices, realms);
        assertTrue(delegate.isRunning());
        assertFalse(oidc.isDeployed());
        // The server is disabled first so that the next update, with otherwise identical settings,
        // starts it again. An identical update alone would not restart it.
        configure(false, 0, webServices, realms);

        ShiroRealmRegistry.getInstance().register("oidc-realm", new OIDCRealm("oidc-realm"));
        configure(true, 0, webServices, realms);
        assertTrue(oidc.isDeployed());
        assertEquals("oidc-realm", oidc.getAuthenticationRealm());
    }

    private long count(final WebServer.ResponseStatus status)
    {
        return server.getWebServicesRequestMap().get(status).getOrDefault("hello", 0L);
    }

    private void configure(final boolean enabled, final long port, final String[] webServices, final String[] realms)
            throws Exception
    {
        transaction(() -> configureInTransaction(enabled, port, webServices, realms));
    }

    private void configureInTransaction(final boolean enabled, final long port, final String[] webServices,
            final String[] realms)
    {
        // The fixed values are a 5 MB file-size limit, a 15-minute cache time and a 5-minute idle
        // timeout.
        delegate.updateWebServerByConfigurationNotifier(enabled, port, "127.0.0.1", true, true,
                WebServer.WebFileSizeHandling.LIMITED_FILE_SIZE, 5, WebServer.WebFileCacheTimeHandling.TIMED_CACHE, 15,
                5, "", webServices, realms);
    }

    private static void transaction(final Work work) throws Exception
    {
        new Transaction("test")
        {
            @Override
            protected void run() throws Exception
            {
                work.run();
            }
        }.execute();
    }

    private static WebService webService(final String name, final String engineName, final String content)
            throws IOException
    {
        final WebService webService = new WebService(name, "java", engineName, writeWAR(name, content));
        ManagedObject.register(webService);
        return webService;
    }

    // A WAR with an index.html and an API document
    private static String writeWAR(final String name, final String content) throws IOException
    {
        // A name always maps to the same path, so writing again overwrites the earlier WAR.
        final Path war = Path.of("wars", name + ".war");
        Files.createDirectories(war.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(war)))
        {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            // The document sits in the WAR at WEB-INF/classes/apidoc/<name>.json, which the test
            // later finds in the API documents directory.
            zip.putNextEntry(new ZipEntry("WEB-INF/classes/apidoc/" + name + ".json"));
            zip.write(API_DOCUMENT.getBytes(StandardCharsets.UTF_8));
        }
        return war.toString();
    }

    private static HttpResponse<String> get(final String url) throws IOException, InterruptedException
    {
        // A refused connection makes send throw IOException, which the stop tests rely on.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static int freePort() throws IOException
    {
        // Port 0 lets the system choose a port. The socket closes on return, freeing it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    // Waits for the deploy directory scanner, which runs every second
    private static void awaitContent(final String url, final String content) throws InterruptedException
    {
        await(() -> {
            try
            {
                // A connection error or a 404 before deployment both count as not ready yet.
                return get(url).body().equals(content);
            }
            catch (final IOException | InterruptedException e)
            {
                return false;
            }
        });
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException
    {
        // Tries up to 150 times, 100 ms apart, for about 15 seconds in all. The final assert
        // checks once more, so a condition met on the last wait still passes.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
