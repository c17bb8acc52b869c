/*
 * Declares read-only, index-based access to a count of contained tasks.
 */
package com.alvator.chore.model;

public interface ITaskHolder {
    
    public int getTaskCount();
    public Task getTask(int index);
}
