/*
 * Starts the node's web server and keeps it running until standard input gives a line or ends. It
 * does this in three transactions run in order. The first registers the Jetty server and creates
 * the delegate under the node name, plus one WebService per WAR. The second applies a
 * configuration that enables the server, which the delegate then starts. The third stops the
 * server. Between configuring and stopping, it prints the server's address and each service's base
 * URL and API document link. The configure and stop steps look up the delegate that the first
 * transaction created, so that transaction must commit first.
 */
package com.tibco.ep.dtm.webserver.example;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.webserver.delegate.JettyWebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.dtm.webserver.delegate.WebService;

import java.io.File;
import java.util.Scanner;

/**
 * Does the node's part: creates the web server, its delegate and a web service for each WAR named on the command
 * line, configures and starts the server, and stops it at a line or the end of standard input.
 * Arguments: the listener port (0 for any free port), then the WARs.
 */
public final class WebServerNode
{
    public static void main(final String[] args) throws Exception
    {
        // Read when the plug-in's classes load
        System.setProperty("com.kabira.platform.node.name",
                System.getProperty("com.kabira.platform.node.name", "A.example"));
        // Each property is set only when it is still unset, so a value given with -D wins. The
        // default engine name matches the engine that the server's node-install start looks for,
        // so the web services created below are the ones it deploys.
        System.setProperty("com.kabira.platform.engine.name",
                System.getProperty("com.kabira.platform.engine.name", "System::administration"));
        // Both names are read back after being set, so they are never null below.
        final String nodeName = System.getProperty("com.kabira.platform.node.name");
        final String engineName = System.getProperty("com.kabira.platform.engine.name");

        new Transaction("create")
        {
            @Override
            protected void run()
            {
                ManagedObject.register(new JettyWebServer(nodeName));
                new WebServerDelegate(nodeName);
                // Index 0 holds the port, so the WARs start at index 1. With one argument or none,
                // no web service is created.
                for (int i = 1; i < args.length; i++)
                {
                    // The service is named after the WAR file with one trailing .war removed. For
                    // example, /tmp/hello.war gives hello and hello.war.war gives hello.war. A
                    // name without .war is kept whole.
                    final String name = new File(args[i]).getName().replaceFirst("\\.war$", "");
                    ManagedObject.register(new WebService(name, "java", engineName, args[i]));
                }
            }
        }.execute();

        new Transaction("configure")
        {
            @Override
            protected void run()
            {
                // The port comes from args[0], or 0 (any free port) when absent. A non-numeric
                // port makes parseLong throw before anything starts. The delegate test shows that
                // the server starts only when this transaction commits, so the address printed
                // below is read after execute returns.
                WebServerDelegate.getWebServerDelegate().updateWebServerByConfigurationNotifier(true,
                        args.length > 0 ? Long.parseLong(args[0]) : 0L, "127.0.0.1", true, true,
                        WebServer.WebFileSizeHandling.LIMITED_FILE_SIZE, WebServerConstants.WEB_MAXIMUM_FILE_SIZE_MEGABYTES,
                        WebServer.WebFileCacheTimeHandling.TIMED_CACHE,
                        WebServerConstants.WEB_MAXIMUM_FILE_CACHE_TIME_MINUTES,
                        WebServerConstants.WEB_IDLE_CONNECTION_TIMEOUT_MINUTES, "", new String[0], new String[0]);
            }
        }.execute();

        System.out.println("Web server: " + WebServerDelegate.getWebServerDelegate().getAddress());
        // The extent is read without locks and outside any transaction, only to print.
        for (final WebService webService : ManagedObject.extent(WebService.class, LockMode.NOLOCK))
        {
            // A service with no API document adds nothing after its URL.
            System.out.println("Web service " + webService.getName() + ": " + webService.getBaseURL()
                    + webService.getDocumentationAddress().map(address -> ", API document: " + address).orElse(""));
        }
        System.out.println("Press Enter to stop.");
        final Scanner input = new Scanner(System.in);
        // At the end of input, for example when stdin is closed, hasNextLine is false and the
        // server is stopped at once.
        if (input.hasNextLine())
        {
            input.nextLine();
        }

        new Transaction("stop")
        {
            @Override
            protected void run()
            {
                // The delegate test shows that this also deletes the WebService objects, not only
                // stops the server.
                WebServerDelegate.getWebServerDelegate().stopWebServerByComponentNotifier();
            }
        }.execute();
    }
}
