/*
 * Base SAX reader for tasks. It sets name and enabled from the start tag, hands a notes element to
 * a NotesSAX delegate and stores that delegate's result on the task at the notes end tag.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class TaskSAX extends BasicSAXDelegate {
protected void setTask(Task task) {
m_Task = task;
}

public Object getObject() {
return m_Task;
}

protected void doStart(String name, Attributes attributes) {
if (!m_AttributesInitialized && name.equals(m_Tag)) {
initAttributes(attributes);
} else if (name.equals("notes")) {
m_Delegate = new NotesSAX("notes");
} else
super.doStart(name, attributes);
}

protected void initAttributes(Attributes attributes) {
m_Task.setName(attributes.getValue("name"));
String enabled = attributes.getValue("enabled");
// Only the exact value Yes gives true; any other value gives false, and an absent attribute keeps
// the default true.
if (enabled != null)
m_Task.setEnabled("Yes".equals(enabled) ? Boolean.TRUE : Boolean.FALSE);
super.initAttributes(attributes);
}

protected void doEnd(String name) {
if (name.equals("notes")) {
m_Task.setNotes((Notes) m_Delegate.getObject());
} else
super.doEnd(name);
}

protected Task m_Task;
private String m_Tag;
}
