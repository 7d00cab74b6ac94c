// Stand-in for the node's service discovery: a failure to publish or remove a service.
package com.tibco.ep.dtm.discovery;

public class DiscoveryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DiscoveryException(final String message)
    {
        super(message);
    }
}
