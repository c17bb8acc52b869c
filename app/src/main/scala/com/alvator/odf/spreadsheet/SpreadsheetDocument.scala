/*
 * Builds an ODS package by registering the root manifest entry, adding a mimetype part, then
 * adding the content part with its manifest entry.
 */
package com.alvator.odf.spreadsheet

import com.alvator.arch.Path
import com.alvator.odf.{OdfMimeType, TextPart, Document}

class SpreadsheetDocument extends Document {
  /**
   * Each Sheet built with this document appends itself to this content's sheet list.
   */
  override val content: SpreadsheetContent = new SpreadsheetContent(this)

  manifest.add(OdfMimeType.ODS.value, "/")

  parts += new TextPart(Path("/mimetype"), OdfMimeType.ODS.value)

  parts += content
  manifest.add("text/xml", content.name)
}
