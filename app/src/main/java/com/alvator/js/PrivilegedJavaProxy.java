/*
 * Wraps an object in a dynamic proxy for one interface and forwards each call to it by reflection.
 * The call runs inside AccessController.doPrivileged unless the interface method carries
 * DontWrapWithDoPrivileged. A non-null result whose declared return type is an interface annotated
 * WrapWithDoPrivileged is proxied again, so privileged wrapping spreads to objects reached through
 * the API. Exceptions thrown by the target reach the caller unwrapped from
 * InvocationTargetException.
 */
package com.alvator.js;

import com.alvator.arch.ElxLoggerJ;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * <p>The <code>PrivilegedJavaProxy</code> wraps a Java proxy around a Java object.
 * </p>
 */
public final class PrivilegedJavaProxy implements InvocationHandler {
    @SuppressWarnings({
        "unchecked", "unused"
    })
    public static <T> T getProxy(Class<? extends T> objectInterface, T object) {
        if (object == null) {
            throw new IllegalArgumentException("The object parameter cannot be null.");
        }
        // The proxy is defined in the wrapped object's class loader, so objectInterface must be an
        // interface visible from that loader, or Proxy.newProxyInstance throws
        // IllegalArgumentException.
        return objectInterface.cast(Proxy.newProxyInstance(object.getClass()
                .getClassLoader(), new Class<?>[] { objectInterface }, new PrivilegedJavaProxy(
                object)));
    }

    private PrivilegedJavaProxy(Object proxyee) {
        if (proxyee == null) {
            throw new IllegalArgumentException("Proxyee cannot be null.");
        }
        m_Proxyee = proxyee;
    }

    /**
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
     *      java.lang.reflect.Method, java.lang.Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        m_Log.debug("Calling method " + getMethodSignature(method));

        Object result = null;
        // The method is the interface method the proxy was called through, so the opt-out
        // annotation is read from the interface and not from the target class.
        if (shouldWrapWithDoPrivileged(method)) {
            result = invokeWithDoPrivileged(method, args);
        } else {
            result = invoke(method, args);
        }

        if (result != null) {
            Class<?> returnedInterface = getReturnedInterface(method);
            // The check uses the declared return type, not the runtime class. A method declared to
            // return a class, primitive or void gets null from getReturnedInterface and is never
            // re-wrapped.
            if (returnedInterface != null && shouldWrapWithDoPrivileged(returnedInterface)) {
                result = getProxy((Class<Object>) returnedInterface, result);
            }
        }

        return result;
    }

    private Object invokeWithDoPrivileged(final Method method, final Object[] args)
            throws Throwable {
        // PrivilegedAction.run cannot throw checked exceptions, so reflective failures are
        // returned as values and rethrown after doPrivileged returns.
        Object result = AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                Object result = null;

                try {
                    result = method.invoke(m_Proxyee, args);
                } catch (IllegalAccessException iae) {
                    result = iae;
                } catch (InvocationTargetException ite) {
                    result = ite;
                }

                return result;
            }
        });

        if (result instanceof IllegalAccessException) {
            throw (IllegalAccessException) result;
        } else if (result instanceof InvocationTargetException) {
            // Throws the target's own exception rather than the reflective wrapper, as the
            // non-privileged path does.
            throw getTargetException(method, (InvocationTargetException) result);
        }

        return result;
    }

    private Object invoke(Method method, Object[] args) throws Throwable {
        Object result = null;

        try {
            result = method.invoke(m_Proxyee, args);
        } catch (InvocationTargetException ite) {
            // IllegalAccessException is not caught here and propagates as it is, matching the
            // privileged path.
            throw getTargetException(method, ite);
        }

        return result;
    }

    /**
     * Types are wrapped only when they opt in, while methods are wrapped unless they opt out.
     */
    public static boolean shouldWrapWithDoPrivileged(Class<?> clazz) {
        WrapWithDoPrivileged wrapWithDoPrivileged = clazz.getAnnotation(WrapWithDoPrivileged.class);
        return wrapWithDoPrivileged != null;
    }

    public static boolean shouldWrapWithDoPrivileged(Method method) {
        DontWrapWithDoPrivileged dontWrapWithDoPrivileged = method
                .getAnnotation(DontWrapWithDoPrivileged.class);
        return dontWrapWithDoPrivileged == null;
    }

    private Class<?> getReturnedInterface(Method method) {
        Class<?> interfaze = method.getReturnType();

        if (interfaze.isInterface()) {
            return interfaze;
        } else {
            return null;
        }
    }

    /**
     * Falls back to a RuntimeException naming the method when the wrapper has no cause, so callers
     * always receive a non-null Throwable.
     */
    private Throwable getTargetException(Method method, InvocationTargetException ite) {
        Throwable targetException = ite.getCause();

        if (targetException != null) {
            return targetException;
        } else {
            return new RuntimeException("Failed to call method '" + getMethodSignature(method)
                    + ". Cause unknown.");
        }
    }

    private static String getMethodSignature(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }

    /**
     * Target of every forwarded call, non-null by the constructor's check.
     */
    private final Object m_Proxyee;

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PrivilegedJavaProxy.class);
}
