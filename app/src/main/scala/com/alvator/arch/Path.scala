package com.alvator.arch

/**
 * A "/"-separated path such as "/reports/sales.rml". Empty segments are dropped, so "a/b", "/a/b"
 * and "/a//b/" are the same path; the root is "/".
 */
final case class Path private (parts: Vector[String]) {
  /** True at the root. */
  def isEmpty: Boolean = parts.isEmpty

  /** The last segment; "" at the root. */
  def name: String = parts.lastOption.getOrElse("")

  /** The path without its last segment; the root is its own parent. */
  def parent: Path = if (isEmpty) this else Path(parts.init)

  def /(child: String): Path = Path(parts ++ Path.split(child))

  /** The text after the last dot of the name, without the dot; a name starting with its only dot has none. */
  def extension: Option[String] = {
    val idx = name.lastIndexOf('.')
    if (idx > 0) Some(name.substring(idx + 1)) else None
  }

  def withoutExtension: Path = extension match {
    case Some(ext) => Path(parts.init :+ name.dropRight(ext.length + 1))
    case None      => this
  }

  /** Replaces the extension; `ext` is given with its dot, e.g. ".zip". */
  def withExtension(ext: String): Path =
    if (isEmpty) this else Path(parts.init :+ (withoutExtension.name + ext))

  /** The path without the leading "/": "a/b"; "" at the root. */
  def toRelativeString: String = parts.mkString("/")

  override def toString: String = "/" + toRelativeString
}

object Path {
  val Root: Path = new Path(Vector.empty)

  def apply(s: String): Path = new Path(split(s))

  private def split(s: String): Vector[String] = s.split('/').iterator.filter(_.nonEmpty).toVector
}
