/*
 * Applies a wrapped CodexUpdate to a Document by delegating to it.
 */
package com.alvator.codex.memory

import com.alvator.codex.CodexUpdate
import org.mongodb.scala.bson.collection.immutable.Document

class UpdateLogic(u: CodexUpdate) {
  def update(doc: Document): Document = u.update(doc)
}
