/*
 * Named MIME type constants. The zip-archive kinds map to the page kind they hold, so callers can
 * tell an archive apart and learn what is inside it.
 */
package com.alvator.arch

object MimeTypes {
  /**
   * MimeInfo falls back to this for an unknown extension and also maps "bin" to it.
   */
  val DEFAULT: MimeType     = MimeType("application/octet-stream")

  val PDF: MimeType         = MimeType("application/pdf")
  val XML: MimeType         = MimeType("text/xml")
  val HTML: MimeType        = MimeType("text/html")
  val XHTML: MimeType       = MimeType("application/xhtml+xml")
  val TEXT: MimeType        = MimeType("text/plain")
  val CSV: MimeType         = MimeType("text/csv")
  val JSON: MimeType        = MimeType("application/json")
  val ZIP: MimeType         = MimeType("application/zip")
  val TGZ: MimeType         = MimeType("application/x-compressed-tar")
  val BZIP2: MimeType       = MimeType("application/x-bzip2")
  val EXCEL: MimeType       = MimeType("application/vnd.ms-excel")
  val XLSX: MimeType        = MimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
  val DOCX: MimeType        = MimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
  val ODS: MimeType         = MimeType("application/vnd.oasis.opendocument.spreadsheet")
  val POSTSCRIPT: MimeType  = MimeType("application/postscript")
  val PCL: MimeType         = MimeType("application/vnd.hp-pcl")
  val JPEG: MimeType        = MimeType("image/jpeg")
  val PNG: MimeType         = MimeType("image/png")
  val GIF: MimeType         = MimeType("image/gif")
  val BMP: MimeType         = MimeType("image/bmp")
  val WBMP: MimeType        = MimeType("image/vnd.wap.wbmp")

  // The report engine's own output kinds.
  val GLINT: MimeType       = MimeType("application/x-glint")
  /**
   * None of these four has an entry in MimeInfo's table, so MimeInfo.extension gives "unknown" for
   * each.
   */
  val RML_LOGICAL: MimeType = MimeType("application/x-rml-logical")
  val RML_TREE: MimeType    = MimeType("application/x-rml-tree")
  val PRINT: MimeType       = MimeType("application/x-print")
  val LPT: MimeType         = MimeType("application/x-lpt")

  // Zip archives holding pages of the named kind.
  val HTML_ZIP: MimeType    = MimeType("application/x-html-zip")
  val XHTML_ZIP: MimeType   = MimeType("application/x-xhtml-zip")
  val JPEG_ZIP: MimeType    = MimeType("application/x-jpeg-zip")
  val BMP_ZIP: MimeType     = MimeType("application/x-bmp-zip")
  val WBMP_ZIP: MimeType    = MimeType("application/x-wbmp-zip")

  /**
   * Only these five kinds count as archives. Lookup compares the whole value string, so a value
   * carrying parameters such as "; charset=..." is not found.
   */
  private val archiveContents: Map[MimeType, MimeType] = Map(
    HTML_ZIP  -> HTML,
    XHTML_ZIP -> XHTML,
    JPEG_ZIP  -> JPEG,
    BMP_ZIP   -> BMP,
    WBMP_ZIP  -> WBMP)

  /**
   * For example, isArchiveMimeType(JPEG_ZIP) is true and getContents(JPEG_ZIP) gives JPEG, while
   * getContents(PNG) gives PNG back.
   */
  def isArchiveMimeType(mimeType: MimeType): Boolean = archiveContents.contains(mimeType)

  /**
   * The kind of the pages inside an archive kind; any other kind is returned as it is.
   */
  def getContents(mimeType: MimeType): MimeType = archiveContents.getOrElse(mimeType, mimeType)
}
