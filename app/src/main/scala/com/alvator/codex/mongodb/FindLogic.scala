/*
 * Converts CodexFindOptions into the com.alvator.mongodb FindOptions type. Projections and sorts
 * are built into Bson values, while skip and limit pass through unchanged.
 */
package com.alvator.codex.mongodb

import com.alvator.codex.CodexFindOptions
import com.alvator.codex.CodexFindOptions.{Projection, Sort}
import com.alvator.mongodb.FindOptions
import org.mongodb.scala.bson.conversions
import org.mongodb.scala.model.Projections._
import org.mongodb.scala.model.Sorts._

object FindLogic {

  def apply(options: CodexFindOptions): FindOptions = {
    val projections = options.projections.map(buildProjections)
    val sorts       = options.sorts.map(buildSorts)

    FindOptions(
      projections = projections,
      sorts = sorts,
      skip = options.skip,
      limit = options.limit
    )
  }

  def buildProjections(projection: Projection): conversions.Bson = projection match {
    // Retain lists the fields to include and Discard the fields to exclude.
    case CodexFindOptions.Retain(fields*)  => include(fields: _*)
    case CodexFindOptions.Discard(fields*) => exclude(fields: _*)
  }

  def buildSorts(sort: Sort): conversions.Bson = sort match {
    // Nested sorts recurse and are combined by orderBy in the order given. For example,
    // Sorts(Ascending("a"), Descending("b")) orders by a, then by b within equal a.
    case CodexFindOptions.Sorts(sorts*)       => orderBy(sorts.map(buildSorts): _*)
    case CodexFindOptions.Ascending(fields*)  => ascending(fields: _*)
    case CodexFindOptions.Descending(fields*) => descending(fields: _*)
  }
}
