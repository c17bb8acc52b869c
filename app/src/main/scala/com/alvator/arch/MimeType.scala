/*
 * A MIME type string; toString gives the bare string.
 */
package com.alvator.arch

final case class MimeType(value: String) {
  override def toString: String = value
}
