/*
 * Wraps records as an immutable vector of documents; empty supplies an instance with none.
 */
package com.alvator.codex.memory

import org.mongodb.scala.bson.collection.immutable.Document

final case class InMemoryContent (records: Vector[Document])

object InMemoryContent {
  val empty: InMemoryContent = InMemoryContent(Vector.empty[Document])
}
