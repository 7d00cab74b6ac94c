// Stand-in for the node's managed-object runtime: finds, or creates, the managed object whose key fields hold the
// given values. Fields are read by reflection up the class chain.
package com.kabira.platform;

import com.kabira.platform.annotation.KeyField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class KeyQuery<T>
{
    private final Class<T> clazz;

    private final String keyName;

    private KeyFieldValueList fields = new KeyFieldValueList();

    KeyQuery(final Class<T> clazz, final String keyName)
    {
        this.clazz = clazz;
        this.keyName = keyName;
    }

    public void defineQuery(final KeyFieldValueList fields)
    {
        this.fields = fields;
    }

    public T getSingleResult(final LockMode lockMode)
    {
        for (final T object : ManagedObject.extent(clazz, lockMode))
        {
            if (matches(object))
            {
                return object;
            }
        }
        return null;
    }

    /**
     * Creates the object through the constructor whose parameters are all key fields when no object matches.
     */
    public T getOrCreateSingleResult(final LockMode lockMode, final KeyFieldValueList additionalFields)
    {
        // The additionalFields argument is ignored in this stub, so a newly created object holds
        // only its key field values, while the platform's query also sets these extra field values
        // on an object it creates.
        T object = getSingleResult(lockMode);
        if (object == null)
        {
            final Constructor<?> constructor = Arrays.stream(clazz.getDeclaredConstructors())
                    .filter(c -> Arrays.stream(c.getParameters()).allMatch(p -> p.isAnnotationPresent(KeyField.class)))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(clazz.getName() + " has no key " + keyName + " constructor"));
            final Parameter[] parameters = constructor.getParameters();
            final Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++)
            {
                arguments[i] = fields.values.get(parameters[i].getAnnotation(KeyField.class).fieldName());
            }
            try
            {
                constructor.setAccessible(true);
                object = clazz.cast(constructor.newInstance(arguments));
            }
            catch (final ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
            ManagedObject.register(object);
        }
        return object;
    }

    private boolean matches(final Object object)
    {
        for (final Map.Entry<String, Object> entry : fields.values.entrySet())
        {
            if (!Objects.equals(fieldValue(object, entry.getKey()), entry.getValue()))
            {
                return false;
            }
        }
        return true;
    }

    private static Object fieldValue(final Object object, final String name)
    {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                final Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            }
            catch (final NoSuchFieldException e)
            {
                // look in the superclass
            }
            catch (final IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no field " + name);
    }
}
