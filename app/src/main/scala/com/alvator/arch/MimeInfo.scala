package com.alvator.arch

import MimeTypes._

/**
 * File extensions (without the dot) and MIME types, both ways.
 */
object MimeInfo {
  // The first extension listed for a type is the one extension() gives.
  private val table: List[(String, MimeType)] = List(
    "pdf"   -> PDF,
    "xml"   -> XML,
    "html"  -> HTML,
    "htm"   -> HTML,
    "xhtml" -> XHTML,
    "txt"   -> TEXT,
    "text"  -> TEXT,
    "log"   -> TEXT,
    "csv"   -> CSV,
    "json"  -> JSON,
    "zip"   -> ZIP,
    "tgz"   -> TGZ,
    "bz2"   -> BZIP2,
    "xls"   -> EXCEL,
    "xlsx"  -> XLSX,
    "docx"  -> DOCX,
    "ods"   -> ODS,
    "ps"    -> POSTSCRIPT,
    "pcl"   -> PCL,
    "jpg"   -> JPEG,
    "jpeg"  -> JPEG,
    "png"   -> PNG,
    "gif"   -> GIF,
    "bmp"   -> BMP,
    "wbmp"  -> WBMP,
    "glint" -> GLINT,
    "bin"   -> DEFAULT,
    "css"   -> MimeType("text/css"),
    "js"    -> MimeType("text/javascript"),
    "mjs"   -> MimeType("text/javascript"),
    "map"   -> JSON,
    "md"    -> MimeType("text/markdown"),
    "svg"   -> MimeType("image/svg+xml"),
    "ico"   -> MimeType("image/x-icon"),
    "webp"  -> MimeType("image/webp"),
    "tif"   -> MimeType("image/tiff"),
    "tiff"  -> MimeType("image/tiff"),
    "woff"  -> MimeType("font/woff"),
    "woff2" -> MimeType("font/woff2"),
    "ttf"   -> MimeType("font/ttf"),
    "otf"   -> MimeType("font/otf"),
    "eot"   -> MimeType("application/vnd.ms-fontobject"),
    "doc"   -> MimeType("application/msword"),
    "pptx"  -> MimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    "odt"   -> MimeType("application/vnd.oasis.opendocument.text"),
    "rtf"   -> MimeType("application/rtf"),
    "gz"    -> MimeType("application/gzip"),
    "bson"  -> MimeType("application/bson"),
    "yaml"  -> MimeType("application/yaml"),
    "mp3"   -> MimeType("audio/mpeg"),
    "mp4"   -> MimeType("video/mp4"))

  /** Extension to type. */
  val extensions: Map[String, MimeType] = table.toMap

  private val preferred: Map[String, String] =
    table.reverse.map { case (ext, mt) => mt.value -> ext }.toMap ++
      List(HTML_ZIP, XHTML_ZIP, JPEG_ZIP, BMP_ZIP, WBMP_ZIP).map(_.value -> "zip")

  /**
   * The type for the path's extension; a path without a known extension is DEFAULT.
   */
  def mimeType(path: Path): MimeType = path.extension.map(mimeType).getOrElse(DEFAULT)

  /**
   * The type for an extension given without its dot, in any case; unknown ones give DEFAULT.
   */
  def mimeType(ext: String): MimeType = extensions.getOrElse(ext.toLowerCase, DEFAULT)

  /**
   * The usual extension for a type, without the dot. Parameters such as "; charset=utf-8" are
   * ignored; a type not known here gives "unknown".
   */
  def extension(mimeType: MimeType): String = {
    val bare = mimeType.value.takeWhile(_ != ';').trim.toLowerCase
    preferred.getOrElse(bare, "unknown")
  }
}
