/*
 * Contract for objects with a modified flag, plus listeners that are handed the object whose dirty
 * state changed.
 */
package com.alvator.arch;

public interface IDirtyState
{
    public boolean isDirty();

    public void setDirty(boolean dirty);

    public void addDirtyListener(Listener listener);

    public void removeDirtyListener(Listener listener);

    public interface Listener
    {
        public void dirtyStateChanged(IDirtyState object);
    }
}
