package com.alvator.webserver

import java.security.MessageDigest
import java.util.HexFormat

object ETag {

  /**
   * Wraps a tag in the double quotes the ETag and If-None-Match headers carry it in; a tag that is
   * already quoted, strong or weak (W/"x"), is returned as it is.
   */
  def addQuotes(eTag: String): String =
    if (eTag.startsWith("\"") || eTag.startsWith("W/\"")) eTag else "\"" + eTag + "\""

  /**
   * The tag of a content: the hex SHA-256 of its bytes, so equal content always gets an equal tag.
   */
  def computeETag(bytes: Array[Byte]): String =
    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
