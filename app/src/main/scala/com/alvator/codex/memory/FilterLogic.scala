/*
 * Adapts a CodexFilter into a document predicate by delegating matches straight to it.
 */
package com.alvator.codex.memory

import com.alvator.codex.CodexFilter
import org.mongodb.scala.bson.collection.immutable.Document

class FilterLogic(filter: CodexFilter) {
  def matches(doc: Document): Boolean = filter.matches(doc)
}
