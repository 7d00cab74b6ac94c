/*
 * A checked exception that carries only a message and no cause.
 */
package com.tibco.ep.dtm.webserver.delegate;

/**
 * A failure to start or stop the web server.
 */
public class WebServerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WebServerException(final String message)
    {
        super(message);
    }
}
