package com.alvator.arch

import scala.xml.{MetaData, Node, Null, PrefixedAttribute, Text, UnprefixedAttribute}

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

  /** One or more XML attributes to put on an element (ODF style properties). */
  trait Attr {
    def attributes: List[(Option[String], String, String)]
  }

  /** The attribute prefix:name="value" (no prefix where prefix is None). */
  class BasicAttr(prefix: Option[String], name: String, value: String) extends Attr {
    def attributes: List[(Option[String], String, String)] = List((prefix, name, value))

    override def equals(o: Any): Boolean = o match {
      case a: BasicAttr => a.attributes == attributes
      case _ => false
    }

    override def hashCode: Int = attributes.hashCode
  }

  /** Several attributes set together. */
  class CompositeAttr(attrs: List[Attr]) extends Attr {
    def attributes: List[(Option[String], String, String)] = attrs.flatMap(_.attributes)

    override def equals(o: Any): Boolean = o match {
      case a: CompositeAttr => a.attributes == attributes
      case _ => false
    }

    override def hashCode: Int = attributes.hashCode
  }

  /** The attributes as one MetaData chain, to add with `elem % merge(attrs)`. */
  def merge(attrs: List[Attr]): MetaData =
    attrs.flatMap(_.attributes).foldRight(Null: MetaData) {
      case ((Some(prefix), name, value), md) => new PrefixedAttribute(prefix, name, Text(value), md)
      case ((None, name, value), md) => new UnprefixedAttribute(name, Text(value), md)
    }

  object Implicits {
    implicit class RichXMLNode(val n: Node) extends AnyVal {
      def ^?(path: String): Option[String] = text(n, path)
    }
  }
}
