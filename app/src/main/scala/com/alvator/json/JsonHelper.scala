/*
 * Recursively cuts JSON strings longer than len to len characters plus their original length, e.g.
 * len 3 turns "abcdef" into "abc...[6]".
 */
package com.alvator.json

import io.circe.Json

object JsonHelper {

  def trimStrings(len: Int)(json: Json): Json =
    json.fold(
      Json.Null,
      Json.fromBoolean,
      Json.fromJsonNumber,
      str => if (str.length > len) Json.fromString(str.take(len) + "...[" + str.length + "]") else Json.fromString(str),
      arr => Json.fromValues(arr.map(trimStrings(len))),
      obj => Json.fromFields(obj.toMap.view.mapValues(trimStrings(len)))
    )

}
