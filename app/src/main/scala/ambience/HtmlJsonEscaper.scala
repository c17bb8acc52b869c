package ambience

import com.alvator.arch.LoggingHelper2
import io.circe.{Json, JsonObject}

object HtmlJsonEscaper extends LoggingHelper2 {
  val Marker = "<ELX-CDATA-SLASH>"

  /**
   * Marker is replaced after noSpaces because a backslash added earlier would itself get escaped;
   * input text already containing Marker also becomes "\/".
   */
  def apply(json: Json): String = escape(json).noSpaces.replace(Marker, "\\/")

  def escape(json: Json): Json = json.asString match {
    case Some(s) => Json.fromString(escape(s))
    case None =>
      json.asObject match {
        case Some(obj) => Json.fromJsonObject(obj.mapValues(escape))
        case None => json.mapArray(_.map(escape))
      }
  }

  def escape(obj: JsonObject): JsonObject = obj.mapValues(escape)

  // slashes are swapped for the marker here; apply turns the marker into "\/" after serialisation
  def escape(s: String): String = s.replace("/", Marker)
}
