// Stand-in for the node's service discovery: services are published to a registry in this JVM's memory.
package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Publish
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Publish.class);

    private static final Map<String, String> SERVICES = new ConcurrentHashMap<>();

    public void add(final String name, final String type, final Optional<String> address,
            final Optional<Map<String, String>> properties) throws DiscoveryException
    {
        final String service = "type=" + type + ", address=" + address.orElse("") + ", properties="
                + properties.orElse(Map.of());
        SERVICES.put(name, service);
        LOGGER.info("Published service " + name + ": " + service);
    }

    public void remove(final String name) throws DiscoveryException
    {
        if (SERVICES.remove(name) == null)
        {
            throw new DiscoveryException("Service " + name + " is not published");
        }
        LOGGER.info("Removed service " + name);
    }
}
