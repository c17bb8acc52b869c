/*
 * Writes a Target as one element whose attributes are its mime-type, when set, followed by
 * whatever IdentifierSAXOut adds, with children coming from the base writer alone. The two output
 * methods differ only in whether the tag name comes from the bean or from the caller.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TargetSAXOut extends IdentifierSAXOut {
public String getTagName() {
return "target";
}

public void output(ISAXOut out, IBean bean) {
Target target = (Target) bean;
AttributesImpl attributes = new AttributesImpl();
buildAttributes(target, attributes);
out.startElement(bean.getTagName(), attributes);
outputChild(out, target);
outputChildren(out, target);
out.endElement(bean.getTagName());
}

public void output(ISAXOut out, IBean bean, String tagName) {
Target target = (Target) bean;
AttributesImpl attributes = new AttributesImpl();
buildAttributes(target, attributes);
out.startElement(tagName, attributes);
outputChild(out, target);
outputChildren(out, target);
out.endElement(tagName);
}

/**
 * Mime-type is added before the base attributes, so it comes first in the attribute list.
 */
public void buildAttributes(Target target, AttributesImpl attributes) {
String mimeType = target.getMimeType();
if (mimeType != null)
attributes.addAttribute("", "mime-type", "mime-type", "CDATA", mimeType);
super.buildAttributes(target, attributes);
}

public void outputChild(ISAXOut out, Target target) {
super.outputChild(out, target);
}

public void outputChildren(ISAXOut out, Target target) {
super.outputChildren(out, target);
}
}
