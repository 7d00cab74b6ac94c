// Stand-in for the node's managed-object runtime: creates key queries.
package com.kabira.platform;

public class KeyManager<T>
{
    public KeyQuery<T> createKeyQuery(final Class<T> clazz, final String keyName)
    {
        return new KeyQuery<>(clazz, keyName);
    }
}
