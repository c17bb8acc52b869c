/*
 * Lets an object hand back a view of itself as the requested type.
 */
package com.alvator.arch;

public interface IAdaptable
{
    public <T> T getAdapter(Class<T> kind);
}
