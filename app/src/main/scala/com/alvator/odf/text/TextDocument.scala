/*
 * Builds an ODT package in the same order, with content whose XML is fixed fonts, empty automatic
 * styles and one fixed paragraph.
 */
package com.alvator.odf.text

import com.alvator.arch.Path
import com.alvator.odf.{OdfMimeType, Content, TextPart, Document}

class TextDocument extends Document {
  override val content: Content = new TextContent

  manifest.add(OdfMimeType.ODT.value, "/")
  parts += new TextPart(Path("/mimetype"), OdfMimeType.ODT.value)

  parts += content
  manifest.add("text/xml", content.name)
}
