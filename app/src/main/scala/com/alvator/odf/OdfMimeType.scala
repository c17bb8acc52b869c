/*
 * Catalogue of OpenDocument MIME types held as fixed values in a companion object, each pairing
 * the media-type string with a file extension and a readable description. The object offers only
 * named values, with no lookup by extension or media type. Being a case class, two instances built
 * from the same three strings compare and hash equal.
 */
package com.alvator.odf

object OdfMimeType {
  /**
   * Each entry is built through the case-class apply; the extension is stored without a leading
   * dot, for example "odt".
   */
  val ODT = OdfMimeType("application/vnd.oasis.opendocument.text", "odt", "Text document")
  val OTT = OdfMimeType("application/vnd.oasis.opendocument.text-template", "ott", "Text document used as template")
  val ODG = OdfMimeType("application/vnd.oasis.opendocument.graphics", "odg", "Graphics document (Drawing)")
  val OTG = OdfMimeType("application/vnd.oasis.opendocument.graphics-template", "otg", "Drawing document used as template")
  val ODP = OdfMimeType("application/vnd.oasis.opendocument.presentation", "odp", "Presentation document")
  val OTP = OdfMimeType("application/vnd.oasis.opendocument.presentation-template", "otp", "Presentation document used as template")
  val ODS = OdfMimeType("application/vnd.oasis.opendocument.spreadsheet", "ods", "Spreadsheet document")
  val OTS = OdfMimeType("application/vnd.oasis.opendocument.spreadsheet-template", "ots", "Spreadsheet document used as template")
  val ODC = OdfMimeType("application/vnd.oasis.opendocument.chart", "odc", "Chart document")
  val OTC = OdfMimeType("application/vnd.oasis.opendocument.chart-template", "otc", "Chart document used as template")
  val ODI = OdfMimeType("application/vnd.oasis.opendocument.image", "odi", "Image document")
  val OTI = OdfMimeType("application/vnd.oasis.opendocument.image-template", "oti", "Image document used as template")
  val ODF = OdfMimeType("application/vnd.oasis.opendocument.formula", "odf", "Formula document")
  val OTF = OdfMimeType("application/vnd.oasis.opendocument.formula-template", "otf", "Formula document used as template")
  val ODM = OdfMimeType("application/vnd.oasis.opendocument.text-master", "odm", "Global Text document")
  val OTH = OdfMimeType("application/vnd.oasis.opendocument.text-web", "oth", "Text document used as template for HTML documents")
}

/**
 * Fields are plain strings, stored without any validation.
 */
case class OdfMimeType(value: String, extension: String, description: String) {}
