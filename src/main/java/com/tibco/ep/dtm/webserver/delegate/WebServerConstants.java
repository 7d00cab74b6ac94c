/*
 * Gathers the shared constants of the web server code. These are the node name used as the server
 * name, context paths and path segments, configuration parameter names, directories built from
 * those segments, request statistic labels and default limits. The directories are relative paths
 * joined with File.separator, so between systems they differ only in that character.
 */
package com.tibco.ep.dtm.webserver.delegate;

import java.io.File;

public class WebServerConstants
{
    /**
     * Read once, when the class loads, from the node-name system property, and null if that
     * property is unset. WebServer puts it in start and stop error messages.
     */
    public static final String WEB_SERVER_NAME = System.getProperty("com.kabira.platform.node.name");

    public static final String CONTEXT_SYSTEM = "system";

    public static final String CONTEXT_API_DOC = "/apidoc";

    public static final String PATH_API_DOC = "apidoc";

    public static final String PATH_WEB_SERVER = "webserver";

    public static final String PATH_DEPLOYED_WEBSERVICES = "deployed-web-services";

    public static final String PATH_FILE_CACHE = "ws-file-cache";

    public static final String ATTRIBUTE_USERNAME = "username";

    public static final String ATTRIBUTE_PARAMETER = "parameter";

    public static final String CONTEXT_HELPUI = "/helpui";

    public static final String CONTEXT_JSON = "/json";

    public static final String CONTEXT_WAR_SUFFIX = ".war";

    /**
     * setConfiguration adds the OpenID Connect realm to the realm map under this key.
     * TransactionNotifier starts the web service with this name only when such a realm exists.
     */
    public static final String WEB_SERVICE_OIDC = "oidc";

    public static final String CONTEXT_CALLBACK = "callback";

    public static final String QUERY_PARAMETER_KEY_NAME = "name";

    public static final String WEB_SERVICE_VERSION_NUMBER = "v?";

    public static final String PATH_DIST = "dist";

    public static final String PATH_SHARED = "shared";

    public static final String PATH_TMP = "tmp";

    public static final String PATH_WEBSERVICE = "webservice";

    public static final String DOCUMENTATION_ADDRESS = "Documentation Address";

    // web server configuration file property names
    public static final String WEB_DEFAULT_XML = "webdefault.xml";

    public static final String WEB_SERVICE_AUTHENTICATION_REALM_MAP_PARAM = "web-service-authentication-realm-map";

    public static final String WEB_SERVICE_DEFAULT_AUTHENTICATION_REALM_NAME_PARAM = "web-service-default-authentication-realm-name";

    public static final String WEB_SECURE_COMMUNICATION_SERVER_CONFIG_PARAM = "web-secure-communication-server-configuration";

    public static final String WEB_SERVICE_OIDC_REALM_PARAM = "web-service-oidc-realm";

    public static final String WEB_SERVICE_MAXIMUM_IDLE_TIME_MINUTES_PARAM = "web-service-maximum-idle-time-minutes";

    public static final String OIDC_SHIRO_ENVIRONMENT_CLASS_PARAM = "oidcShiroEnvironmentClass";

    public static final String WEB_SERVICE_AUTHENTICATION_ENABLED_PARAM = "com.tibco.ep.dtm.webservice.authentication.enabled";

    // WebServer setting values
    public static final String WEB_INF_INCLUDE_JAR_PATTERN_VALUE = "^$";

    /**
     * With "/" as the separator this is system/webserver. The deploy, API doc and tmp directories
     * below extend it, e.g. system/webserver/deployed-web-services.
     */
    public static final String RESOURCE_BASE = CONTEXT_SYSTEM + File.separator + PATH_WEB_SERVER;

    /**
     * This sits under system/webservice, not under RESOURCE_BASE: with "/" it is
     * system/webservice/ws-file-cache.
     */
    public static final String WEB_SERVICE_CACHE_FILE_DIRECTORY = CONTEXT_SYSTEM + File.separator
            + PATH_WEBSERVICE + File.separator + PATH_FILE_CACHE;

    public static final String WEB_SERVICE_DEPLOY_DIRECTORY = RESOURCE_BASE + File.separator
            + PATH_DEPLOYED_WEBSERVICES;

    public static final String API_DOCUMENTS_DIRECTORY = RESOURCE_BASE + File.separator + PATH_API_DOC;

    public static final String WEB_WAR_TEMP_DIRECTORY = RESOURCE_BASE + File.separator + PATH_TMP;

    public static final String WEB_STATISTICS_NUMBER_OF_REQUESTS = "Number of Requests";

    public static final String WEB_STATISTICS_NUMBER_OF_REQUESTS_CURRENTLY_ACTIVE = "Number of Requests Currently Active";

    /**
     * This label gives the mean handling time in microseconds.
     */
    public static final String WEB_STATISTICS_MEAN_TIME_SPENT_HANDLING_REQUESTS= "Mean Time Spent Handling Requests (in us)";

    public static final String WEB_STATISTICS_TOTAL_NUMBER_OF_ASYNC_REQUESTS = "Total Number of Asynchronous Requests";

    public static final String WEB_STATISTICS_CURRENTLY_WAITING_ASYNC_REQUESTS = "Currently Waiting Asynchronous Requests";

    /**
     * These five labels cover the HTTP status classes 1xx to 5xx, the same five groups that
     * WebServer.ResponseStatus lists.
     */
    public static final String WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_1XX_RESPONSE_STATUS = "Number of Requests with 1xx Response Status";

    public static final String WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_2XX_RESPONSE_STATUS = "Number of Requests with 2xx Response Status";

    public static final String WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_3XX_RESPONSE_STATUS = "Number of Requests with 3xx Response Status";

    public static final String WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_4XX_RESPONSE_STATUS = "Number of Requests with 4xx Response Status";

    public static final String WEB_STATISTICS_NUMBER_OF_REQUESTS_WITH_5XX_RESPONSE_STATUS = "Number of Requests with 5xx Response Status";

    // WebServer default values
    public static final int WEB_IDLE_CONNECTION_TIMEOUT_MINUTES = 5;

    /**
     * These are also the defaults of WebServer and WebServerAttributes.
     */
    public static final int WEB_MAXIMUM_FILE_SIZE_MEGABYTES = 5;

    /**
     * Minutes; it goes with the TIMED_CACHE default handling in both WebServer and
     * WebServerAttributes.
     */
    public static final int WEB_MAXIMUM_FILE_CACHE_TIME_MINUTES = 15;
}
