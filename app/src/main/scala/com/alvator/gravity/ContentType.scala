/*
 * Parses and renders Content-Type values, trimming and lowercasing both the media type and the
 * charset.
 */
package com.alvator.gravity

object ContentType {

  /**
   * Only the text after the first ';' is checked for a charset, e.g. "Text/HTML; charset=UTF-8"
   * gives ("text/html", Some("utf-8")).
   */
  def apply(s: String): ContentType = {
    val idx = s.indexOf(';')

    if (idx >= 0)
      new ContentType(s.substring(0, idx).trim.toLowerCase, buildCharset(s.substring(idx + 1).trim))
    else
      new ContentType(s.trim.toLowerCase)
  }

  def apply(s: String, cs: Option[String]): ContentType =
    new ContentType(s.trim.toLowerCase, cs.map(_.trim.toLowerCase))

  def buildCharset(s: String): Option[String] =
    if (s.startsWith("charset="))
      Some(s.stripPrefix("charset=").trim.toLowerCase)
    else
      None
}

/**
 * The private constructor routes construction through the normalizing companion apply methods.
 */
final case class ContentType private(value: String, charset: Option[String] = None) {

  def asHeader: Gravity.Header = Gravity.Header("Content-Type", toString)

  override def toString: String =
    charset match {
      case Some(cs) => value + "; charset=" + cs
      case None     => value
    }
}
