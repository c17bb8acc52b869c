/*
 * A payload-free data attribute: both factories ignore their argument and return a new Internal
 * whose rendered value is the fixed text "Internal".
 */
package com.alvator.data2.attributes;

import com.alvator.data2.DataAttribute;
import com.alvator.jdom.Element;

public class Internal extends DataAttribute {

  public static final String NAME = "Internal";

  public static DataAttribute newInternal(Element e) {
    return new Internal();
  }

  public static DataAttribute newInternal(String m) {
    return new Internal();
  }

  public Internal() {
    super(Internal.NAME);
  }

  @Override
  public String getRenderableValue() {
    return "Internal";
  }
}
