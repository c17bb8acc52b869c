/*
 * Builds MongoDB query criteria, aggregation pipeline stages and group accumulators as circe Json
 * values. Each method returns one small object for the caller to combine, e.g. criteria joined
 * with and, wrapped by match, then placed in a pipeline with sort, limit or project.
 */
package com.alvator.coredata

import io.circe.Json

import java.util.regex.Pattern

/** MongoDB query criteria and aggregation stages as JSON. */
object AggregationBuilder {
  val JsonTrue: Json = Json.True

  // criteria

  def eq(field: String, value: Json): Json = Json.obj(field -> Json.obj("$eq" -> value))

  def in(field: String, values: Json*): Json = Json.obj(field -> Json.obj("$in" -> Json.fromValues(values)))

  def gte(field: String, value: Json): Json = Json.obj(field -> Json.obj("$gte" -> value))

  def lte(field: String, value: Json): Json = Json.obj(field -> Json.obj("$lte" -> value))

  /** All of the criteria; None when there are none. */
  def and(criteria: List[Json]): Option[Json] = criteria match {
    // None on empty lets callers leave out the $match stage, and a single criterion is returned as
    // it is rather than inside $and.
    case Nil         => None
    case one :: Nil  => Some(one)
    case _           => Some(Json.obj("$and" -> Json.fromValues(criteria)))
  }

  /** The field's text holds the value (taken literally). */
  def contains(field: String, value: String, ignoreCase: Boolean): Json =
    // Pattern.quote wraps the value in \Q...\E so regex characters match literally; ignoreCase
    // sets the i option, otherwise options is empty.
    Json.obj(field -> Json.obj(
      "$regex"   -> Json.fromString(Pattern.quote(value)),
      "$options" -> Json.fromString(if (ignoreCase) "i" else "")))

  // stages

  def `match`(criteria: Json): Json = Json.obj("$match" -> criteria)

  def limit(n: Int): Json = Json.obj("$limit" -> Json.fromInt(n))

  def project(fields: List[String]): Json = Json.obj("$project" -> Json.fromFields(fields.map(_ -> JsonTrue)))

  def sort(field: String, ascending: Boolean): Json =
    Json.obj("$sort" -> Json.obj(field -> Json.fromInt(if (ascending) 1 else -1)))

  /** Groups by the field's value (`_id`), with the accumulators as the other fields. */
  def group(field: String, accumulators: List[(String, Json)]): Json =
    // The field gets a $ prefix so MongoDB reads it as a field path: group("city", List("n" ->
    // count)) gives {"$group":{"_id":"$city","n":{"$sum":1}}}.
    Json.obj("$group" -> Json.fromFields(("_id" -> Json.fromString("$" + field)) :: accumulators))

  def addField(name: String, value: Json): Json = Json.obj("$addFields" -> Json.obj(name -> value))

  // accumulators

  val count: Json = Json.obj("$sum" -> Json.fromInt(1))

  def sum(field: String): Json = Json.obj("$sum" -> Json.fromString("$" + field))

  def average(field: String): Json = Json.obj("$avg" -> Json.fromString("$" + field))

  def min(field: String): Json = Json.obj("$min" -> Json.fromString("$" + field))

  def max(field: String): Json = Json.obj("$max" -> Json.fromString("$" + field))

  def doAddToSet(field: String): Json = Json.obj("$addToSet" -> Json.fromString("$" + field))
}
