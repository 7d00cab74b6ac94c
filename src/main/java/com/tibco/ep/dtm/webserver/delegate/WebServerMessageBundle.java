/*
 * Holds the message templates that the web server delegate and web service code pass to
 * MessageFormat.format when logging. The static block at the end hands this class to
 * initializeMessages, and Java runs that block before any field here is first read from outside.
 */
package com.tibco.ep.dtm.webserver.delegate;

import com.tibco.ep.dtm.logging.MessageBundle;

public class WebServerMessageBundle extends MessageBundle {
    // Error and warning messages
    public static String SSL_CONNECTOR_SETTING_ERROR;

    public static String WEB_SERVER_START_STOP_ERROR;

    public static String WEBSERVICE_API_DOC_FOUND_IO_WARN;

    /**
     * Formatted with two arguments, the service's full name and the exception text. This happens
     * when a server stop deregisters services and when a service leaves discovery.
     */
    public static String WEBSERVICE_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN;

    /**
     * Formatted with the full name and exception text when a service's discovery registration
     * fails.
     */
    public static String WEBSERVICE_REGISTER_SERVICE_FAILURE_WARN;

    public static String WEB_SERVER_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN;

    public static String WEB_SERVER_REGISTER_SERVICE_FAILURE_WARN;

    public static String WEBSERVICE_ARCHIVE_NOT_FOUND_WARN;

    public static String WEBSERVICE_ARCHIVE_CAN_NOT_READ_WARN;

    public static String WEBSERVICE_ARCHIVE_IO_WARN;

    public static String WEBSERVICE_EXIST_WARN;

    public static String INVALID_PORT_RANGE_ERROR;

    public static String INVALID_PATH;

    public static String WEBSERVICE_WAR_DELETED_ERROR;

    // Info messages
    public static String WEBSERVICE_API_DOC_NOT_FOUND_INFO;

    public static String WEB_SERVER_STARTED_INFO;

    public static String WEB_SERVER_STOPPED_INFO;

    public static String WEB_SERVICE_STARTED_INFO;

    public static String WEB_SERVICE_STOPPED_INFO;

    public static String WEB_SERVICE_REALM_INFO;

    public static String WEB_SERVICE_AUTHENTICATION_INFO;


    static {
        initializeMessages(WebServerMessageBundle.class);
    }
}
