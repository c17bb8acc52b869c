/*
 * Holds optional find settings (projection, sort, skip, limit) and applies them to a Mongo find
 * query; the companion's factories each build one setting alone, with the others left unset.
 */
package com.alvator.mongodb

import org.bson.conversions.Bson
import org.mongodb.scala.FindObservable
import org.mongodb.scala.bson.collection.immutable.Document

final case class FindOptions(projections: Option[Bson]=None, sorts: Option[Bson]=None, skip: Option[Int]=None, limit: Option[Int]=None ) {
  /**
   * Chains the settings in a fixed order (projection, sort, skip, limit), each returning a new
   * observable. An unset option passes the previous stage through unchanged, so FindOptions()
   * returns f as is.
   */
  def apply(f: FindObservable[Document]): FindObservable[Document] = {
    val a = projections.map(projection => f.projection(projection)).getOrElse(f)
    val b = sorts.map(sort => a.sort(sort)).getOrElse(a)
    val c = skip.map(skip => b.skip(skip)).getOrElse(b)
    limit.map(limit => c.limit(limit)).getOrElse(c)
  }
}

object FindOptions {
  def projections(bson: Bson) = FindOptions(projections = Some(bson))
  def sorts(bson: Bson) = FindOptions(sorts = Some(bson))
  def skip(i: Int) = FindOptions(skip = Some(i))
  def limit(i: Int) = FindOptions(limit = Some(i))
}
