// Stand-in for the node's security (a sign-in service, not rebuilt): the authenticator of the node's administration
// realm.
package com.tibco.ep.security.dtm.admin;

public final class DTMAdminAuthenticator
{
    private static final DTMAdminAuthenticator INSTANCE = new DTMAdminAuthenticator();

    private DTMAdminAuthenticator()
    {
    }

    public static DTMAdminAuthenticator getOrCreate()
    {
        return INSTANCE;
    }

    public String getRealmName()
    {
        return "administration";
    }
}
