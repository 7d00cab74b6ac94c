// Stand-in for the node's logging helpers.
package com.tibco.ep.dtm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LoggingHelpers
{
    private LoggingHelpers()
    {
    }

    /**
     * The throwable's class and message, with its stack trace when includeStackTrace is true.
     */
    public static String throwableToString(final Throwable throwable, final boolean includeStackTrace,
            final String prefix)
    {
        if (!includeStackTrace)
        {
            return throwable.toString();
        }
        final StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
