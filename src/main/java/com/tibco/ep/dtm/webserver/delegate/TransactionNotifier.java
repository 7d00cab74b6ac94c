package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction notifier for providing a way to perform the STOP or START action after the transaction commit. On STOP it
 * stops all deployed web services, then stops the web server. On START it starts the web server, then starts the web
 * services that are not yet deployed.
 */
@Key(name = "ById", fields = { "transactionId", "webServer", "action" }, unique = true, ordered = false)
class TransactionNotifier extends com.kabira.platform.swbuiltin.TransactionNotifier
{
    // Failures in onCommit are reported only through this logger, because the transaction has
    // already committed and cannot be rolled back.
    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionNotifier.class);

    private final String transactionId;

    private final WebServer webServer;

    private final WebServer.Action action;

    // Filled by onPrepare, which runs before onCommit. onCommit walks this snapshot and does not
    // read the extent again.
    private WebService[] webServices;

    // The three key fields form the unique "ById" key, so there is at most one notifier per
    // transaction, web server and action.
    TransactionNotifier(@KeyField(fieldName = "transactionId") final String transactionId,
            @KeyField(fieldName = "webServer") final WebServer webServer,
            @KeyField(fieldName = "action") final WebServer.Action action)
    {
        this.transactionId = transactionId;
        this.webServer = webServer;
        this.action = action;
    }

    @Override
    public void onCommit()
    {
        try
        {
            switch (action)
            {
            // Web services are stopped before the server that hosts them. Services that are not
            // deployed are skipped.
            case STOP:
                // Stop all web services first
                for (final WebService webService : webServices)
                {
                    if (webService.isDeployed())
                    {
                        webService.stop();
                    }
                }

                webServer.stop();
                break;
            case START:
                webServer.start();

                // Start all web services after web server is started
                for (final WebService webService : webServices)
                {
                    // Already deployed services are left alone. The OIDC service starts only when
                    // setConfiguration found an OIDC realm; every other service always starts. A
                    // service missing from the realm map gets the default realm.
                    if (!webService.isDeployed() &&
                            (!webService.getName().equals(WebServerConstants.WEB_SERVICE_OIDC) || webServer.getOIDCRealmName().isPresent()))
                    {
                        // Fetch authentication realm name from server info and pass in start method
                        webService.start(webServer.getUrl(true), webServer.getWebServiceAuthenticationRealmMap()
                                .getOrDefault(webService.getName(), webServer.getWebDefaultAuthenticationRealm()));
                    }
                }
                break;
            default:
                throw new AssertionError("Web server action should be either START or STOP");
            }
        }
        catch (WebServerException e)
        {
            // Only the message is logged. The remaining services in the loop are not attempted
            // after a failure.
            LOGGER.error(e.getMessage());
        }
    }

    @Override
    public void onPrepare()
    {
        // Cache existing web services when transaction is in prepare phase
        final List<WebService> webServices = new ArrayList<>();
        // The extent is read under write locks while the transaction is still in prepare.
        for (final WebService ws : ManagedObject.extent(WebService.class, LockMode.WRITELOCK))
        {
            webServices.add(ws);
        }
        this.webServices = webServices.toArray(new WebService[0]);
    }

}
