/*
 * Writes a Security bean as a SAX element. buildAttributes turns the flags into "Yes" or "No" and
 * adds the password and name only when they are not null. The two output overloads differ only in
 * the tag used. Each opens the element, calls the two child hooks, which are empty here, and
 * closes the element.
 */
package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SecuritySAXOut
implements IBeanSAXOut {


  /**
   * Tag for this element.
   */
  public String getTagName() {
    return "security";
  }

  public void output(ISAXOut p_out, IBean p_bean) {
    // The cast throws ClassCastException if the bean is not a Security.
    Security security = (Security)p_bean;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(security, attrs);

    // Uses the bean's own tag, which is "security" for a Security; the three-argument overload
    // lets the caller choose the tag.
    p_out.startElement(p_bean.getTagName(), attrs);

    // Both hooks run between the start and end events, so anything a subclass writes there ends up
    // nested inside this element.
    outputChild(p_out, security);
    outputChildren(p_out, security);

    p_out.endElement(p_bean.getTagName());
  }

  /**
   * Output using the given tag instead of the bean's tag name.
   */
  public void output(ISAXOut p_out, IBean p_bean, String p_tag) {
    Security security = (Security)p_bean;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(security, attrs);

    p_out.startElement(p_tag, attrs);

    outputChild(p_out, security);
    outputChildren(p_out, security);

    p_out.endElement(p_tag);
  }

  public void buildAttributes(Security p_security,
                              AttributesImpl p_attrs) {
    // attribute : "encrypted"
    String attrName = "encrypted";
    // Empty namespace URI, matching local and qualified names, and type CDATA. The attribute order
    // (encrypted, password, read-only, hide-internals, name) matches copyAttrs.
    p_attrs.addAttribute("", attrName, attrName, "CDATA",
                         (p_security.isEncrypted() ? "Yes" : "No"));

    // attribute : "password"
    String password = p_security.getPassword();
    if (password != null) {
      attrName = "password";
      p_attrs.addAttribute("", attrName, attrName, "CDATA", password);
    }

    // attribute : "read-only"
    attrName = "read-only";
    p_attrs.addAttribute("", attrName, attrName, "CDATA",
                         (p_security.isReadOnly() ? "Yes" : "No"));

    // attribute : "hide-internals"
    attrName = "hide-internals";
    p_attrs.addAttribute("", attrName, attrName, "CDATA",
                         (p_security.isHideInternals() ? "Yes" : "No"));

    // attribute : "name"
    String name = p_security.getName();
    if (name != null) {
      attrName = "name";
      p_attrs.addAttribute("", attrName, attrName, "CDATA", name);
    }
  }

  /**
   * Output child of Security Bean.
   * subclasses may override this method.
   */
  public void outputChild(ISAXOut p_out, Security p_security) {
  }

  /**
   * Output children of Security Bean.
   * subclasses may override this method.
   */
  public void outputChildren(ISAXOut p_out, Security p_security) {
  }
}
