// Stand-in for the node's managed-object runtime: the extent of managed objects, kept in this JVM's memory.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

public final class ManagedObject
{
    private static final List<Object> EXTENT = new ArrayList<>();

    private ManagedObject()
    {
    }

    /**
     * Adds a newly created managed object to the extent, which the real runtime does by itself. A transaction
     * notifier also joins the running transaction.
     */
    public static synchronized void register(final Object object)
    {
        if (EXTENT.stream().noneMatch(o -> o == object))
        {
            EXTENT.add(object);
            if (object instanceof com.kabira.platform.swbuiltin.TransactionNotifier)
            {
                Transaction.enlist((com.kabira.platform.swbuiltin.TransactionNotifier) object);
            }
        }
    }

    /**
     * A snapshot of the objects of the class and its subclasses, so the caller may delete while it walks it.
     */
    public static synchronized <T> List<T> extent(final Class<T> clazz, final LockMode lockMode)
    {
        // The lockMode argument is ignored and no object is locked, unlike the node's runtime,
        // which locks each returned object in that mode.
        final List<T> objects = new ArrayList<>();
        for (final Object object : EXTENT)
        {
            if (clazz.isInstance(object))
            {
                objects.add(clazz.cast(object));
            }
        }
        return objects;
    }

    public static synchronized void delete(final Object object)
    {
        EXTENT.removeIf(o -> o == object);
    }
}
