/*
 * Fills a template's parameters from values found at dotted paths in a JSON object.
 */
package ambience
package layout

import scala.jdk.CollectionConverters.*

import io.circe.{ACursor, Json}

import com.alvator.arch.param.{DynamicTemplate, Template}
import com.alvator.coredata.JsonToString

object LayoutUtil:
  def substituteFromJson(str: String, json: Json): String =
    val template = Template(str)
    val pNames   = template.extractParameters.map(_.name)
    val map = pNames.flatMap { n =>
      // A parameter with no value at its path is left out of the map; a found value that
      // JsonToString cannot render becomes "".
      getFieldValue(json, n).map(v => n -> JsonToString(v).getOrElse(""))
    }.toMap
    template match
      case t: DynamicTemplate => t.substitute(map.asJava)
      case _                  => str

  // Follows a dotted path such as "a.b.c" down the JSON object
  def getFieldValue(json: Json, field: String): Option[Json] =
    val fields = field.split('.')
    // A missing segment fails the cursor, so focus is None; "a.b" on {"a":{"b":1}} gives Some(1).
    fields.foldLeft(json.hcursor: ACursor) { case (hc, name) => hc.downField(name) }.focus
