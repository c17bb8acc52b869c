/*
 * Writes a value at a dot-separated path, so put({}, "a.b", 1) gives {"a":{"b":1}}.
 */
package ambience.json

import io.circe.Json

object JsonETL {

  // The field is a dot-separated path into nested objects
  def put(doc: Json, field: String, value: Json): Json = {
    put(doc, field.split("\\.").toList, value)
  }

  def put(doc: Json, field: List[String], value: Json): Json = {
    field match {
      case head :: Nil =>
        doc.mapObject( obj => (head -> value) +: obj)
      case head :: tail =>
        // A missing child starts as an empty object.
        val child: Json = doc.hcursor.downField(head).focus.getOrElse(Json.obj())
        doc.mapObject( obj => (head -> put(child, tail, value)) +: obj )
      case Nil => doc
    }
  }

}
