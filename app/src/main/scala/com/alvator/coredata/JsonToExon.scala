package com.alvator.coredata

import io.circe.Json
import Exon._

/**
 * Converts a JSON value into the Exon model. A whole number becomes EInt when it fits an Int, else
 * ELong when it fits a Long; any other number becomes EDouble.
 */
object JsonToExon {

  def apply(json: Json): EValue =
    json.fold(
      ENull,
      b => EBoolean(b),
      n => n.toInt.map(EInt(_)).orElse(n.toLong.map(ELong(_))).getOrElse(EDouble(n.toDouble)),
      s => EString(s),
      a => EList(a.toList.map(JsonToExon(_))),
      o => EObject(o.toMap.map { case (k, v) => k -> JsonToExon(v) })
    )

}
