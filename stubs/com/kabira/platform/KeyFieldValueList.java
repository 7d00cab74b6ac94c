// Stand-in for the node's managed-object runtime: key field names and the values a query looks for.
package com.kabira.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyFieldValueList
{
    final Map<String, Object> values = new LinkedHashMap<>();

    public void add(final String fieldName, final Object value)
    {
        values.put(fieldName, value);
    }
}
