// Stand-in for the node's managed-object runtime: a key over fields of a managed class.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key
{
    String name();

    String[] fields();

    boolean unique() default true;

    boolean ordered() default false;

    boolean mutable() default true;
}
