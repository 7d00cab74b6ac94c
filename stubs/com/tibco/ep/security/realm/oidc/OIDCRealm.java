// Stand-in for the node's security realms (a sign-in service, not rebuilt): an OpenID Connect realm.
package com.tibco.ep.security.realm.oidc;

public class OIDCRealm
{
    private final String name;

    public OIDCRealm(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
