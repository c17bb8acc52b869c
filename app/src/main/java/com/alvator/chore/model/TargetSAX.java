/*
 * Parses a target element, or the tag given to the constructor, into a Target. It reads mime-type
 * on the first matching start tag and leaves all other elements and the end tag to IdentifierSAX.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

public class TargetSAX extends IdentifierSAX {
public TargetSAX() {
this("target");
}

public TargetSAX(String tag) {
m_Tag = tag;
setTarget(new Target());
}

public String getTag() {
return m_Tag;
}

protected void setTarget(Target target) {
m_Target = target;
setIdentifier(target);
}

public Object getObject() {
return m_Target;
}

protected void doStart(String name, Attributes attributes) {
if (!m_AttributesInitialized && name.equals(m_Tag)) {
initAttributes(attributes);
} else
super.doStart(name, attributes);
}

protected void initAttributes(Attributes attributes) {
// An absent attribute leaves the type null.
m_Target.setMimeType(attributes.getValue("mime-type"));
super.initAttributes(attributes);
}

protected void doEnd(String name) {
super.doEnd(name);
}

protected Target m_Target;
private String m_Tag;
}
