package com.alvator.coredata

import io.circe.Json

/** A scalar JSON value as text (a string as it is); None for null, arrays and objects. */
object JsonToString {
  def apply(json: Json): Option[String] =
    json.fold(
      None,
      b => Some(b.toString),
      n => Some(n.toLong.map(_.toString).getOrElse(n.toDouble.toString)),
      s => Some(s),
      _ => None,
      _ => None)
}
