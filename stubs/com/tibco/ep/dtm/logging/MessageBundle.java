// Stand-in for the node's message bundles: Eclipse NLS fills the public static String fields of a bundle class from
// the .properties file beside it.
package com.tibco.ep.dtm.logging;

import org.eclipse.osgi.util.NLS;

public abstract class MessageBundle
{
    protected static void initializeMessages(final Class<?> clazz)
    {
        NLS.initializeMessages(clazz.getName(), clazz);
    }
}
