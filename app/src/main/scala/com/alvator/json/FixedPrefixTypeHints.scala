package com.alvator.json

import org.json4s._

case class FixedPrefixTypeHints(prefix: String, hints: List[Class[_]]) extends TypeHints {
  /**
   * Classes sharing a simple name get one hint; toMap keeps the last in the list.
   */
  val lookup = (hints flatMap { cls => hintFor(cls).map(_ -> cls) }).toMap

  // the hint is the prefix followed by the simple class name (after any '$')
  def hintFor(clazz: Class[_]): Option[String] = {
    val name = clazz.getName.substring(clazz.getName.lastIndexOf(".") + 1)
    Some(prefix + name.substring(name.lastIndexOf("$") + 1))
  }

  def classFor(hint: String, parent: Class[_]) = lookup.get(hint)
}
