package com.alvator.arch

import scala.xml.Node

/**
 * Reading values out of scala.xml nodes by path ("@attr" or a child label).
 */
object XMLUtil {

  /**
   * The text at path, or None where the path selects nothing.
   */
  def text(n: Node, path: String): Option[String] = {
    val ns = n \ path
    if (ns.isEmpty) None else Some(ns.text)
  }

  /**
   * The text at path; IllegalArgumentException where the path selects nothing.
   */
  def textOrFail(n: Node, path: String): String =
    text(n, path).getOrElse(throw new IllegalArgumentException(s"Missing $path in <${n.label}>"))

  object Implicits {
    implicit class RichXMLNode(val n: Node) extends AnyVal {
      def ^?(path: String): Option[String] = text(n, path)
    }
  }
}
