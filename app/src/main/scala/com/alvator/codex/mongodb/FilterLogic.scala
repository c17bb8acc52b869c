/*
 * Translates a CodexFilter tree into a MongoDB Bson filter by recursive pattern matching, with
 * each leaf mapped to its Filters builder.
 */
package com.alvator.codex.mongodb

import com.alvator.codex.CodexFilter._
import com.alvator.codex.CodexFilter
import org.bson.BsonDocument
import org.bson.conversions
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Filters._

object FilterLogic {

  def apply(filter: CodexFilter): conversions.Bson = filter match {
    // The nonEmpty guards must come before the bare And(_*) and Or(_*) cases, or non-empty
    // combinators would fall through to the empty document.
    case And(filters*) if filters.nonEmpty => and(filters.map(apply): _*)
    case Or(filters*) if filters.nonEmpty  => or(filters.map(apply): _*)
    // An empty BsonDocument places no condition, so empty And, empty Or and All match every
    // document.
    case And(_*)                          => new BsonDocument()
    case Or(_*)                           => new BsonDocument()
    case All                              => new BsonDocument()
    case Eq(key, value)                   => Filters.eq(key, value)
    case Ne(key, value)                   => Filters.ne(key, value)
    case Gt(key, value)                   => gt(key, value)
    case Lt(key, value)                   => lt(key, value)
    case Gte(key, value)                  => gte(key, value)
    case Lte(key, value)                  => lte(key, value)
    case Exists(key)                      => exists(key)
    case NotExists(key)                   => exists(key, exists = false)
    case Size(key, value)                 => size(key, value)
    // values is converted to a Seq so it can be spread as varargs.
    case In(key, values)                  => in(key, values.toSeq: _*)
    // The inner filter is translated recursively before it is negated.
    case Not(filter)                      => not(apply(filter))
    case Regex(key, pattern)              => regex(key, pattern)
  }

}
