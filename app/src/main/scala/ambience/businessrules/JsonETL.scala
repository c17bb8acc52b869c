/*
 * Reads and writes circe Json values by dot-separated paths such as "a.b". get walks a cursor
 * field by field, while put rebuilds each object on the path from the root down.
 */
package ambience.businessrules

import io.circe.{ACursor, Json}

object JsonETL {
  def descend(bson: Json, field: String): Option[Json] = bson.hcursor.downField(field).focus

  /**
   * A Left holds a computed array size; a missing field yields None.
   */
  def get(doc: Json, field: String): Option[Json] = get(doc.hcursor, field.split("\\.").toList) match {
    case Right(cursor) => cursor.focus
    case Left(json) => Some(json)
  }

  def get(bson: ACursor, field: List[String]): Either[Json, ACursor] = field match {
    case Nil             => Right(bson)
    // a trailing "length" on an array yields its size instead of a field lookup
    case "length" :: Nil =>
      bson.focus.flatMap(_.asArray) match {
        case Some(value) => Left(Json.fromInt(value.length))
        case None        => Right(bson.downField("length"))
      }
    case head :: tail    => get(bson.downField(head), tail)
  }

  def put(doc: Json, field: String, value: Json): Json =
    put(doc, field.split("\\.").toList, value)

  def put(doc: Json, field: List[String], value: Json): Json = field match {
    case Nil         => doc
    case head :: Nil =>
      doc.mapObject(_.+:(head -> value))
    case head :: tail =>
      // A missing intermediate field starts as an empty object, so put({}, "a.b", 1) gives
      // {"a":{"b":1}}.
      val child: Json = doc.hcursor.downField(head).focus.getOrElse(Json.obj())
      doc.mapObject(_.+:(head -> put(child, tail, value)))
  }
}
