/*
 * Writes schemas and string-to-list maps as compact JSON via circe's derived encoders, and decodes
 * export info JSON, with Left holding any circe error.
 */
package ambience
package ie

import ambience.exportdata.ExportInfo
import com.alvator.coredata.Data.Schema
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._

object Codec {
  def toJsonString(schema: Schema): String              = schema.asJson.noSpaces
  def toJsonString(map: Map[String, Seq[String]]): String = map.asJson.noSpaces

  def decodeExportInfo(jsonString: String): Either[io.circe.Error, ExportInfo] = decode[ExportInfo](jsonString)
}
