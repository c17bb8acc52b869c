/*
 * Builds an empty w:rPr run-properties element; subclasses override xml to add formatting
 * children.
 */
package com.alvator.opc.doc

import scala.xml._

class RunProperties {
  def xml = {
    val scope = new NamespaceBinding("w",
      "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
        TopScope)
    new Elem("w", "rPr", Null, scope, true)
  }
}
