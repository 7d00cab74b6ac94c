/*
 * Runs the node's web server on embedded Jetty. doStart builds a server with one connector and a
 * deployment manager that scans the deploy directory for WARs. It also adds a static context for
 * API documents and a statistics handler wrapping all contexts, then records the port actually
 * bound. The managed object holds no Jetty objects, so the running server, connector and
 * statistics live in JVM-wide static fields. doStart sets those fields, doStop and doReload clear
 * them, and the getters read them. A connector listener counts responses to deployed web services
 * by status class into a shared map. Callers get copies of that map and can reset it per service.
 */
package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Managed;

import java.io.File;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node's web server on Jetty. Web services are served from the WARs in the deploy directory, each at /name, and
 * API documents from the API documents directory, at /apidoc.
 */
@Managed
public class JettyWebServer extends WebServer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JettyWebServer.class);

    // A managed object holds no Jetty objects: the running server, its statistics and the web services' request
    // counts live in static fields of a nested class, one per JVM.
    private static class JettyServerInfo
    {
        /**
         * Non-null only between doStart and doStop. The same holds for connector and statistics.
         */
        static Server server;

        static ServerConnector connector;

        /**
         * A null value here makes getWebServerStatistics return an empty map.
         */
        static StatisticsHandler statistics;

        /**
         * Holds one name-to-count map per status class. The EnumMap is filled once by the static
         * block and never changed afterwards. Only its inner ConcurrentHashMaps change, updated
         * from Jetty's request threads.
         */
        static final Map<ResponseStatus, Map<String, Long>> webServicesRequests = new EnumMap<>(ResponseStatus.class);

        static
        {
            for (final ResponseStatus status : ResponseStatus.values())
            {
                // Every constant gets a map up front, so the counter's get(status) never returns
                // null.
                webServicesRequests.put(status, new ConcurrentHashMap<>());
            }
        }
    }

    // Counts each request to a deployed web service, named by the first segment of the request path, when its response
    // begins, so before it is sent to the client.
    private static class WebServiceRequestCounter implements HttpChannel.Listener
    {
        @Override
        public void onResponseBegin(final Request request)
        {
            final String path = request.getRequestURI();
            // The status is reduced to its hundreds digit, so 404 gives 4. A status not yet set
            // (0), or a class beyond the number of ResponseStatus constants, is skipped.
            final int statusClass = request.getResponse().getStatus() / 100;
            if (path == null || statusClass < 1 || statusClass > ResponseStatus.values().length)
            {
                return;
            }
            final String[] segments = path.split("/", 3);
            // Requests under the API document context, or to a name with no deployed WebService,
            // are not counted.
            if (segments.length > 1 && WebService.getWebService(segments[1], LockMode.NOLOCK)
                    .map(WebService::isDeployed).orElse(false))
            {
                // The constant is picked by position, so status class 4 maps to the fourth
                // constant, which the test reads as CLIENT_ERRORS. merge stores 1 for a first
                // request and adds 1 atomically after that.
                JettyServerInfo.webServicesRequests.get(ResponseStatus.values()[statusClass - 1])
                        .merge(segments[1], 1L, Long::sum);
            }
        }
    }

    public JettyWebServer(final String name)
    {
        super(name);
    }

    @Override
    protected void doStart() throws Exception
    {
        // WebService copies and extracts into these directories
        for (final String directory : new String[] { WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY,
                WebServerConstants.API_DOCUMENTS_DIRECTORY, WebServerConstants.WEB_WAR_TEMP_DIRECTORY })
        {
            // mkdirs returns false when a directory already exists. That result is ignored, so a
            // restart reuses the directories.
            new File(directory).mkdirs();
        }

        final Server server = new Server();

        final HttpConfiguration httpConfiguration = new HttpConfiguration();
        httpConfiguration.setRelativeRedirectAllowed(isWebRelativeRedirectAllowed());
        final ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(httpConfiguration));
        // An empty listener address means all interfaces, and port 0 any free port.
        connector.setHost(getListenerAddress().isEmpty() ? null : getListenerAddress());
        // The long port is narrowed to int. A value outside the int range would wrap rather than
        // fail here.
        connector.setPort((int) getListenerPort());
        // The idle timeout is converted from minutes to milliseconds. For example, 5 minutes gives
        // 300000 ms.
        connector.setIdleTimeout(TimeUnit.MINUTES.toMillis(getWebIdleConnectionTimeoutMinutes()));
        // Jetty hands a connector's HttpChannel.Listener beans to each channel. This is how
        // onResponseBegin runs for every request on this connector.
        connector.addBean(new WebServiceRequestCounter());
        server.addConnector(connector);

        final ContextHandlerCollection contexts = new ContextHandlerCollection();

        // Each <name>.war copied into the deploy directory is served at /<name>
        final WebAppProvider webAppProvider = new WebAppProvider();
        webAppProvider.setMonitoredDirName(WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY);
        // The directory is rescanned every second, so a WAR copied in is served within about a
        // second. This is why the tests poll.
        webAppProvider.setScanInterval(1);
        // WARs are unpacked into the temporary directory created above.
        webAppProvider.setExtractWars(true);
        webAppProvider.setTempDir(new File(WebServerConstants.WEB_WAR_TEMP_DIRECTORY));
        final DeploymentManager deploymentManager = new DeploymentManager();
        deploymentManager.setContexts(contexts);
        // Limits the WEB-INF jars that Jetty's MetaInfConfiguration scans in each web application
        // to those matching the pattern constant.
        deploymentManager.setContextAttribute(MetaInfConfiguration.WEBINF_JAR_PATTERN,
                WebServerConstants.WEB_INF_INCLUDE_JAR_PATTERN_VALUE);
        deploymentManager.addAppProvider(webAppProvider);
        // As a server bean, the deployment manager starts and stops with the server, and scanning
        // begins at server.start().
        server.addBean(deploymentManager);

        final ResourceHandler apiDocuments = new ResourceHandler();
        apiDocuments.setResourceBase(WebServerConstants.API_DOCUMENTS_DIRECTORY);
        // Only files are served. A request for a directory gets no listing.
        apiDocuments.setDirectoriesListed(false);
        final ContextHandler apiDocContext = new ContextHandler(WebServerConstants.CONTEXT_API_DOC);
        apiDocContext.setHandler(apiDocuments);
        contexts.addHandler(apiDocContext);

        final StatisticsHandler statistics = new StatisticsHandler();
        // The statistics handler wraps every context, so all requests are counted, including 404s
        // for paths no context matches.
        statistics.setHandler(contexts);
        server.setHandler(statistics);

        // The fields are stored before start(). If start throws, doReload still finds the server
        // and stops it.
        JettyServerInfo.server = server;
        JettyServerInfo.connector = connector;
        JettyServerInfo.statistics = statistics;
        server.start();

        // With port 0, the bound port is known only after start.
        setActualPort(getServerPort());
    }

    @Override
    protected int getServerPort()
    {
        // Throws when no server is running, because connector is then null.
        return JettyServerInfo.connector.getLocalPort();
    }

    @Override
    protected void doStop() throws Exception
    {
        final Server server = JettyServerInfo.server;
        // The fields are cleared before stop(). Even if stop throws, the statistics come back
        // empty and a later reload sees no server.
        JettyServerInfo.server = null;
        JettyServerInfo.connector = null;
        JettyServerInfo.statistics = null;
        server.stop();
    }

    @Override
    protected void doReload()
    {
        // reload() has marked this server STOPPED, so a Jetty server still held is let go
        if (JettyServerInfo.server != null)
        {
            try
            {
                doStop();
            }
            catch (final Exception e)
            {
                // A failed stop is only logged, so the reload itself does not fail.
                LOGGER.warn(MessageFormat.format(WebServerMessageBundle.WEB_SERVER_START_STOP_ERROR, Action.STOP,
                        WebServerConstants.WEB_SERVER_NAME, e.getLocalizedMessage()));
            }
        }
    }

    @Override
    public Map<String, Integer> getWebServerStatistics()
    {
        // A fresh map is built on each call. It is empty when no server is running.
        final Map<String, Integer> figures = new HashMap<>();
        final StatisticsHandler statistics = JettyServerInfo.statistics;
        if (statistics != null)
        {
            figures.put(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS, statistics.getRequests());
            figures.put(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_CURRENTLY_ACTIVE,
                    statistics.getRequestsActive());
            // Jetty gives milliseconds; the label says microseconds
            figures.put(WebServerConstants.WEB_STATISTICS_MEAN_TIME_SPENT_HANDLING_REQUESTS,
                    (int) (statistics.getRequestTimeMean() * 1000));
            // The mean time above is truncated to int. For example, 2.5 ms gives 2500.
            figures.put(WebServerConstants.WEB_STATISTICS_TOTAL_NUMBER_OF_ASYNC_REQUESTS, statistics.getAsyncRequests());
            figures.put(WebServerConstants.WEB_STATISTICS_CURRENTLY_WAITING_ASYNC_REQUESTS,
                    statistics.getAsyncRequestsWaiting());
            figures.put(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_1XX_RESPONSE_STATUS,
                    statistics.getResponses1xx());
            figures.put(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_2XX_RESPONSE_STATUS,
                    statistics.getResponses2xx());
            figures.put(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_3XX_RESPONSE_STATUS,
                    statistics.getResponses3xx());
            figures.put(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_4XX_RESPONSE_STATUS,
                    statistics.getResponses4xx());
            figures.put(WebServerConstants.WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_5XX_RESPONSE_STATUS,
                    statistics.getResponses5xx());
        }
        return figures;
    }

    @Override
    public Map<ResponseStatus, Map<String, Long>> getWebServicesRequestMap()
    {
        final Map<ResponseStatus, Map<String, Long>> requests = new EnumMap<>(ResponseStatus.class);
        // Each inner map is copied, so the result is a snapshot. Later requests don't change it,
        // and edits to it don't reach the counters.
        JettyServerInfo.webServicesRequests.forEach((status, counts) -> requests.put(status, new HashMap<>(counts)));
        return requests;
    }

    @Override
    public void resetWebServicesRequestStatistic(final String webServiceName)
    {
        // The name is removed from every status map, so its next request counts from 1. An unknown
        // name changes nothing.
        JettyServerInfo.webServicesRequests.values().forEach(counts -> counts.remove(webServiceName));
    }

    @Override
    protected void startExistingWebServices()
    {
        // Starts every web service that is not yet deployed.
        startWebServices(webService -> true);
    }

    @Override
    protected void findAndDeployAdminWebServicesOnNodeInstall()
    {
        final String engineName = System.getProperty("com.kabira.platform.engine.name");
        // Only services whose engine name equals this JVM's engine property are started. The
        // example node sets that property before creating anything.
        startWebServices(webService -> engineName.equals(webService.getEngineName()));
    }

    @Override
    protected void stopExistingWebServices()
    {
        // A write lock is taken because stopping changes each service.
        for (final WebService webService : ManagedObject.extent(WebService.class, LockMode.WRITELOCK))
        {
            if (webService.isDeployed())
            {
                webService.stop();
            }
        }
    }

    private void startWebServices(final Predicate<WebService> filter)
    {
        for (final WebService webService : ManagedObject.extent(WebService.class, LockMode.WRITELOCK))
        {
            // Services already deployed are skipped, so a repeated call starts nothing twice.
            if (!webService.isDeployed() && filter.test(webService))
            {
                // Each service gets the server's URL and a realm name chosen for that service by
                // name.
                webService.start(getUrl(true), getWebServiceRealmName(webService.getName()));
            }
        }
    }
}
