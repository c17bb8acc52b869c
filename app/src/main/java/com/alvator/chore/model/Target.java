/*
 * Extends Identifier with an optional MIME type string, adding it to attribute copying and to both
 * shallow and deep copies; it holds no child beans, so dispose has nothing to release.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Target extends Identifier implements IBean {
public static boolean isHidden(String attrName) {
return false;
}

public Target() {
}

public String getTagName() {
return "target";
}

public void loaded() {
super.loaded();
}

public void dispose() {
}

public void copyAttrs(Element child) {
if (m_MimeType != null)
child.setAttribute("mime-type", m_MimeType);
super.copyAttrs(child);
}

public Object shallowCopy() throws InstantiationException,
IllegalAccessException {
Target target = (Target) super.shallowCopy();
target.m_MimeType = m_MimeType;
return target;
}

public String getMimeType() {
return m_MimeType;
}

public void setMimeType(String mimeType) {
m_MimeType = mimeType;
}

public Target deepCopy() {
Target target = new Target();
copyInto(target);
return target;
}

protected void copyInto(Target target) {
super.copyInto(target);
target.m_MimeType = m_MimeType;
}

/**
 * Null means no mime-type attribute is written.
 */
protected String m_MimeType;

}
