/*
 * Builds MongoDB `$group` aggregation stages as circe Json, with each overload putting a compound
 * `_id` of field references (a name prefixed with `$`) first and the caller's accumulator fields
 * after it. The overloads differ only in which of group, key and sort make up `_id`, and `pivot`
 * keys on a whole set of fields.
 */
package ambience.dashboard.view.pivot

import io.circe.Json

object AggExt {

  /**
   * Besides `group`, `_id` gets one entry per `others` pair, named by its key and referencing its
   * value as a field; Map("y" -> "year") adds "y": "$year".
   */
  def group(groupName: String, others: Map[String, String], accumulators: Seq[(String, Json)]): Json = {
    // An empty group name gives the literal "All" instead of a field reference, so every document
    // shares that part of `_id`.
    val groupField = if (groupName.nonEmpty) s"$$$groupName" else "All"
    val groupAcc = "group" -> Json.fromString(groupField)
    val id: (String, Json) = "_id" -> Json.fromFields{
      val accs = others.map(kv => (kv._1, Json.fromString("$" + kv._2))).toList
      groupAcc :: accs}

    Json.fromFields(List(
      "$group" -> Json.fromFields(id :: accumulators.toList)
    ))
  }

  def group(groupName: String, keyName: String, optSortName: Option[String], accumulators: Seq[(String, Json)]): Json = {
    val groupField = if (groupName.nonEmpty) s"$$$groupName" else "All"
    val groupAcc = "group" -> Json.fromString(groupField)
    val keyAcc = "key" -> Json.fromString(s"$$$keyName")
    // Without a sort name `_id` holds only group and key; the String overload below always adds
    // sort.
    val id: (String, Json) = optSortName match {
      case Some(sortName) =>
        val sortAcc = "sort" -> Json.fromString(s"$$$sortName")
        "_id" -> Json.fromFields(List(groupAcc, keyAcc, sortAcc))
      case None =>
        "_id" -> Json.fromFields(List(groupAcc, keyAcc))
    }

    Json.fromFields(List(
      "$group" -> Json.fromFields(id :: accumulators.toList)
    ))
  }

  def group(groupName: String, keyName: String, sortName: String, accumulators: Seq[(String, Json)]): Json = {
    val groupField = if (groupName.nonEmpty) s"$$$groupName" else "All"
    val groupAcc = "group" -> Json.fromString(groupField)
    val keyAcc = "key" -> Json.fromString(s"$$$keyName")
    val sortAcc = "sort" -> Json.fromString(s"$$$sortName")
    val id: (String, Json) = "_id" -> Json.fromFields(List(groupAcc, keyAcc, sortAcc))
    Json.fromFields(List(
      "$group" -> Json.fromFields(id :: accumulators.toList)
    ))
  }

  def group(keyName: String, sortName: String, accumulators: Seq[(String, Json)]): Json = {
    val keyAcc = "key" -> Json.fromString(s"$$$keyName")
    val sortAcc = "sort" -> Json.fromString(s"$$$sortName")
    val id: (String, Json) = "_id" -> Json.fromFields(List(keyAcc, sortAcc))
    Json.fromFields(List(
      "$group" -> Json.fromFields(id :: accumulators.toList)
    ))
  }

  def group(keyName: String, accumulators: Seq[(String, Json)]): Json = {
    val keyAcc = "key" -> Json.fromString(s"$$$keyName")
    val id: (String, Json) = "_id" -> Json.fromFields(List(keyAcc))
    Json.fromFields(List(
      "$group" -> Json.fromFields(id :: accumulators.toList)
    ))
  }

  /**
   * Groups by every field at once: `_id` holds each field's value under the field's name, so a
   * group's `_id` reads as the record's position in the pivot.
   */
  def pivot(fields: Set[String], accumulators: List[(String, Json)]): Json =
    // Sorting the names fixes the `_id` field order, which a Set alone does not.
    Json.obj("$group" -> Json.fromFields(
      ("_id" -> Json.fromFields(fields.toList.sorted.map(f => f -> Json.fromString("$" + f)))) :: accumulators))

  /**
   * Keeps the text after the last dot, so "a.b.c" gives "c"; a string of only dots splits to
   * nothing and comes back unchanged.
   */
  def stripUpToDot(f: String): String = f.split('.').lastOption.getOrElse(f)
}
