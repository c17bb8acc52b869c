/*
 * Brings a parsed settings tree to version 3 by reading its "version" attribute. Version 3 is
 * returned unchanged, version 2 has its children flattened by migrate23, and a missing or other
 * version is logged and returned as is.
 */
package ambience.a4migration

import ambience.a4migration.simplexml.Element
import com.alvator.arch.LoggingHelper2

object EnsureV3 extends LoggingHelper2 {
  def apply(root: Element): Element = {
    val version: String = root.attributes.getOrElse("version", "")
    if (version == "3") {
      log.info("Already version 3")
      root
    }
    else if (version == "2") {
      log.info("Version 2 detected, migrating to V3")
      root.copy(children = root.children.flatMap(migrate23(Nil)))
    }
    else {
      log.error(s"Unknown version detected: $version")
      root
    }
  }

  // Flattens the element tree, naming each element by its slash-joined path
  def migrate23(parents: List[String])(e: Element): List[Element] =
    // Example: children <a><b>x</b></a> become a (name "a", no children) then b (name "a/b"); an
    // element with text keeps its own children untouched.
    e.text.headOption match {
      case Some(_) =>
        val name = (e.name +: parents).reverse.mkString("/")
        List(e.copy(attributes = e.attributes + ("name" -> name)))
      case None =>
        e.copy(
          attributes = e.attributes + ("name" -> (e.name +: parents).reverse.mkString("/")),
          children   = Nil
        ) +: e.children.flatMap(migrate23(e.name +: parents))
    }
}
