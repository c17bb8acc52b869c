/*
 * Applies find options to an in-memory vector of documents in a fixed order: sort, skip, limit,
 * then projection, with each absent option passing its input through unchanged.
 */
package com.alvator.codex.memory

import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.{Ascending, Descending, _}
import com.alvator.mongodb.BsonETL._
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonNull, BsonValue}

object FindLogic {

  val Null: BsonNull = BsonNull()

  def apply(docs: Vector[Document], options: CodexFindOptions): Vector[Document] = {
    val a = options.sorts.map(buildSorts(docs)).getOrElse(docs)
    val b = options.skip.map (n => a.drop(n)).getOrElse(a)
    // a limit of 0 means no limit
    val c = options.limit.map(max => if (max == 0) b else b.take(math.abs(max))).getOrElse(b)
    options.projections.map(buildProjections(c)).getOrElse(c)
  }

  def buildProjections(docs: Vector[Document])(p: Projection): Vector[Document] = p match {
    case Retain(fields @ _*) =>
      docs.map { doc =>
        // Retain builds a fresh document holding only listed fields found in the source; fields
        // missing from it are skipped.
        fields.foldLeft(Document()) { (d, f) =>
          get(doc, f).map(bv => put(d, f, bv)) getOrElse d
        }
      }
    case Discard(fields @ _*) =>
      docs.map { doc =>
        fields.foldLeft(doc) { (d, f) => remove(d, f) }
      }
  }

  def buildSorts(docs: Vector[Document])(s: Sort): Vector[Document] = s match {
    // Keys are applied last-first with stable sortBy, so the first sort ends up primary and later
    // ones only break ties.
    case Sorts(sorts @ _*) => sorts.reverse.foldLeft(docs) { (in, sort) => buildSorts(in)(sort) }
    case Ascending(fields @ _*) => sortAscending(fields, docs)
    case Descending(fields @ _*) => sortDescending(fields, docs)
  }

  def sortAscending(fields: Seq[String],
                    docs: Vector[Document]): Vector[Document] = {
    implicit val ordering: Ordering[BsonValue] = com.alvator.bson.Ordering
    // Documents lacking a field sort as BsonNull; e.g. Ascending(a, b) sorts by b, then stably by
    // a, making a primary.
    fields.reverse.foldLeft(docs) { (in, f) => in.sortBy(d => get(d, f).getOrElse(Null)) }
  }

  def sortDescending(fields: Seq[String],
                     docs: Vector[Document]): Vector[Document] = {
    implicit val ordering: Ordering[BsonValue] = com.alvator.bson.Ordering.Descending
    fields.reverse.foldLeft(docs){ (in, f) => in.sortBy(d => get(d, f).getOrElse(Null)) }
  }
}
