package com.alvator.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface whose objects are handed to scripts through a PrivilegedJavaProxy, so their
 * methods run with the privileges of the Java code rather than of the script.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WrapWithDoPrivileged {
}
