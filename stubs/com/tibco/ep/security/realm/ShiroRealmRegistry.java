// Stand-in for the node's security realms (a sign-in service, not rebuilt): the realms the node registered, by name.
package com.tibco.ep.security.realm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ShiroRealmRegistry
{
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    private final Map<String, Object> realms = new ConcurrentHashMap<>();

    public static ShiroRealmRegistry getInstance()
    {
        return INSTANCE;
    }

    public void register(final String name, final Object realm)
    {
        realms.put(name, realm);
    }

    /**
     * The realm registered under the name, or null.
     */
    public Object getRealm(final String name)
    {
        return realms.get(name);
    }
}
