package com.alvator.odf

import java.io.OutputStream

import com.alvator.arch.Path

/**
 * One entry of an ODF package: its path in the package and its bytes.
 */
trait Part {
  def path: Path

  /** The entry name in the zip: the path without its leading slash. */
  def name: String = path.toRelativeString

  def write(os: OutputStream): Unit
}

/** A part holding a fixed text, written as UTF-8 (the mimetype entry). */
class TextPart(val path: Path, text: String) extends Part {
  override def write(os: OutputStream): Unit = os.write(text.getBytes("UTF-8"))
}
