/*
 * Maps a CodexIndex to a MongoDB index key. ExpireAt becomes a plain ascending key, and the extra
 * Ascending and Descending fields are ignored.
 */
package com.alvator.codex.mongodb

import com.alvator.codex._
import org.mongodb.scala.bson.conversions
import org.mongodb.scala.model.Indexes

object IndexLogic {

  def apply(ci: CodexIndex): conversions.Bson = ci match {
    case CodexIndex.Ascending(field, _, _)  => Indexes.ascending(field)
    case CodexIndex.Descending(field, _, _) => Indexes.descending(field)
    case CodexIndex.ExpireAt(field)         => Indexes.ascending(field)
  }

}
