package ambience
package recordeditor
package migration

import io.circe._, io.circe.syntax._

import com.alvator.coredata.Data

object Migrate4 {
  import Model._
  import Migration._

  def handleField(fieldJson: Json): Json = {
    val dataType = getDataType(fieldJson)
    val existingFormat = fieldJson.hcursor.downField("format").focus.filterNot(_.isNull)
    val migrateJson = Json.obj(
      "constraint" -> getConstraint(dataType),
      "format" -> existingFormat.getOrElse(getFormat(dataType))
    )

    // deepMerge lets the new values win: format is only filled when missing or null, and constraint objects
    // merge key by key, so an empty constraint keeps the existing one.
    fieldJson deepMerge migrateJson
  }

  def getDataType(fieldJson: Json): Data.Type = 
    // A missing dataType becomes Unknown, giving an empty constraint and an empty format.
    DataTypeLens.getOption(fieldJson).map(Data.fromId) getOrElse Data.Unknown

  def getConstraint(dataType: Data.Type): Json =
    dataType match {
      case Data.BooleanType => BooleanConstraint().asJson
      case Data.StringType => stringConstraint
      case _ => Json.obj()
    }

  def getFormat(dataType: Data.Type): Json = 
    dataType match {
      case Data.BooleanType => Json.fromString("Checkbox")
      case _ => Json.fromString("")
    }

  def stringConstraint: Json =
    Json.obj(
      "characterLimit" -> Json.fromInt(50),
      "range" -> Json.obj("begin" -> Json.Null, "end" -> Json.Null),
      "regex" -> Json.fromString("")
    )
}
