/*
 * Abstract base for task beans, holding a trimmed name, an enabled flag that defaults to true,
 * optional notes and a parent CompositeTask. Dirty state and the tree model are not stored here
 * but looked up through the parent, so a task without a parent reports clean and has no model.
 * Subclasses supply the type name and deepCopy, and chain copyInto, copyAttrs and shallowCopy to
 * add their own fields.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.IDirtyState;
import com.alvator.jdom.Element;
import com.alvator.sax.ChangeListener;
import com.alvator.sax.ChangeNotifier;
import com.alvator.sax.IBean;

import java.util.HashSet;
import java.util.Set;

abstract public class Task implements IBean, ChangeNotifier, IDirtyState {
private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Task.class);

protected static void logError(String message) {
m_Log.error(message);
}

protected static void logError(String message, Throwable ex) {
m_Log.error(message, ex);
}

protected static void logInfo(String message) {
m_Log.info(message);
}

public static boolean isHidden(String attrName) {
return false;
}

public Task() {
}

public String getTagName() {
return "task";
}

public CompositeTask getParent() {
return m_Parent;
}

public void setParent(CompositeTask parent) {
m_Parent = parent;
}

public void loaded() {
m_IsLoaded = true;
if (m_Notes != null)
m_Notes.loaded();
}

public void dispose() {
if (m_Notes != null) {
if (m_Notes != null)
m_Notes.dispose();
m_Notes = null;
}
}

public void copyAttrs(Element child) {
if (m_Name != null)
child.setAttribute("name", m_Name);
// Written as Yes or No, the same form TaskSAX reads back.
if (m_Enabled != null)
child.setAttribute("enabled", m_Enabled.booleanValue() ? "Yes" : "No");
}

public Object shallowCopy() throws InstantiationException,
IllegalAccessException {
// Needs an accessible no-argument constructor on the concrete class; its checked exceptions pass
// to the caller.
Task task = (Task) getClass().newInstance();
task.m_Name = this.m_Name;
task.m_Enabled = this.m_Enabled;
return task;
}

abstract public String getTypeName();

/**
 * Marking a task dirty marks its parent instead; without a parent the call does nothing.
 */
public void setDirty(boolean dirty) {
if (m_Parent != null)
m_Parent.setDirty(dirty);
}

public boolean isDirty() {
if (m_Parent != null)
return m_Parent.isDirty();
return false;
}

public void addDirtyListener(IDirtyState.Listener listener) {
}

public void removeDirtyListener(IDirtyState.Listener listener) {
}

public Notes getNotes() {
return m_Notes;
}

public void setNotes(Notes notes) {
m_Notes = notes;
}

public String getName() {
return m_Name;
}

/**
 * Trimming means " a " is stored as "a".
 */
public void setName(String name) {
m_Name = name;
if (m_Name != null)
m_Name = m_Name.trim();
}

public Boolean isEnabled() {
return m_Enabled;
}

public void setEnabled(Boolean enabled) {
m_Enabled = enabled;
}

public void addChangeListener(ChangeListener listener) {
// The set is created on first add and dropped when the last listener is removed, so a task with no
// listeners holds no set.
if (m_ChangeListeners == null)
m_ChangeListeners = new HashSet<ChangeListener>();
m_ChangeListeners.add(listener);
}

public void removeChangeListener(ChangeListener listener) {
m_ChangeListeners.remove(listener);
if (m_ChangeListeners.size() == 0)
m_ChangeListeners = null;
}

public void notifyChanged(String tag) {
if (m_ChangeListeners != null) {
for (ChangeListener changeListener : m_ChangeListeners) {
changeListener.beanChanged(this, tag);
}
}
}

public Job.MyTreeModel getTreeModel() {
if (m_Parent != null) {
return m_Parent.getTreeModel();
} else
return null;
}

abstract public Task deepCopy();

protected void copyInto(Task task) {
task.m_Name = m_Name;
task.m_Enabled = m_Enabled;
if (m_Notes != null)
task.m_Notes = m_Notes.deepCopy();
}

private CompositeTask m_Parent;
protected boolean m_IsLoaded;
protected Notes m_Notes;
protected String m_Name;
protected Boolean m_Enabled = Boolean.TRUE;

private Set<ChangeListener> m_ChangeListeners;
}
