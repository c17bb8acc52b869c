/*
 * Base SAX writer for tasks. output builds the name and enabled attributes, opens the element,
 * writes the notes child and any subclass children, then closes it. Subclasses override
 * buildAttributes, outputChild and outputChildren and call up to keep these parts.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TaskSAXOut implements IBeanSAXOut {
public String getTagName() {
return "task";
}

public void output(ISAXOut out, IBean bean) {
Task task = (Task) bean;
AttributesImpl attributes = new AttributesImpl();
buildAttributes(task, attributes);
out.startElement(bean.getTagName(), attributes);
outputChild(out, task);
outputChildren(out, task);
out.endElement(bean.getTagName());
}

public void output(ISAXOut out, IBean bean, String tagName) {
Task task = (Task) bean;
AttributesImpl attributes = new AttributesImpl();
buildAttributes(task, attributes);
out.startElement(tagName, attributes);
outputChild(out, task);
outputChildren(out, task);
out.endElement(tagName);
}

public void buildAttributes(Task task, AttributesImpl attributes) {
String name = task.getName();
if (name != null)
attributes.addAttribute("", "name", "name", "CDATA", name);
Boolean enabled = task.isEnabled();
if (enabled != null)
attributes.addAttribute("", "enabled", "enabled", "CDATA",
enabled.booleanValue() ? "Yes" : "No");
}

public void outputChild(ISAXOut out, Task task) {
// Notes are written under the notes tag that TaskSAX looks for.
out.output(task.getNotes(), "notes");
}

/**
 * Empty hook; subclasses such as SendMailSAXOut add their children here.
 */
public void outputChildren(ISAXOut out, Task task) {
}
}
