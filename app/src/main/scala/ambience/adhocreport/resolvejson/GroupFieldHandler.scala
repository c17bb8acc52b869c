/*
 * Rewrites the groups and fields arrays under settings.data of an adhoc report JSON, pairing each
 * entry with the adhoc field metadata through Util.setColumnProperties. handleGroupsFields builds
 * both Add actions from the same input report and then applies them together with
 * JsonProcessor.run. Fields also get default text cell properties, and the two column-property
 * builders produce the same columnProperties shape.
 */
package ambience
package adhocreport
package resolvejson

import io.circe._
import AdhocReportJson._

import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor._

object GroupFieldHandler {

  /**
   * Both actions read the unmodified report, so neither sees the other's output.
   */
  def handleGroupsFields(adhocReport: Json, adhocFields: Vector[AdhocFieldHolder]) = {
    val addGroup = groupAction(adhocReport, adhocFields)
    val addField = fieldAction(adhocReport, adhocFields)
    val actions = addGroup :: addField :: Nil
    JsonProcessor.run(actions, adhocReport)
  }

  // ---- Group ----

  def groupAction(adhocReport: Json, adhocFields: Vector[AdhocFieldHolder]): Action = {
    // A missing or non-array groups value becomes an empty vector, so the Add still writes groups
    // as an empty array.
    val groups = DataLens.groups.arr.getOption(adhocReport)
      .map(_.map(GroupHolder.apply)).getOrElse(Vector.empty[GroupHolder])
    val newGroups = Util.setColumnProperties(groups, adhocFields)
    Add(Some(JsonPath("settings.data")), "groups", Json.arr(newGroups: _*))
  }

  // ---- Field ----

  def fieldAction(adhocReport: Json, adhocFields: Vector[AdhocFieldHolder]): Action = {
    val fields = DataLens.fields.arr.getOption(adhocReport)
      .map(_.map(FieldHolder.apply)).getOrElse(Vector.empty[FieldHolder])

    val newFields = Util
      .setColumnProperties(fields, adhocFields)
      .map(Util.updateFieldsFunction)
      .map(updateCellProperties)
    Add(Some(JsonProcessor.JsonPath("settings.data")), "fields", Json.arr(newFields: _*))
  }

  // Default text cell properties; values already present in the field take precedence
  def updateCellProperties(field: Json): Json = {
    val prop = Json.obj(
      "cellProperties" -> Json.obj(
        "type" -> Json.fromString(CellType.Text.id),
        "properties" -> Json.obj()
      )
    )
    // Because field is the merge argument, its values win and nested objects are merged; a field
    // holding cellProperties with only properties keeps them and gains type Text.
    prop.deepMerge(field)
  }

  /**
   * Absent prettyName, alignment or format become empty strings, so every key is always present.
   */
  def buildColumnProperties(adhocFieldHolder: AdhocFieldHolder, sort: String = "") = {
    Json.obj(
      "columnProperties" -> Json.obj(
        "label" -> Json.fromString(adhocFieldHolder.prettyName.getOrElse("")),
        "alignment" -> Json.fromString(adhocFieldHolder.alignment.getOrElse("")),
        "format" -> Json.fromString(adhocFieldHolder.format.getOrElse("")),
        "sort" -> Json.fromString(sort)
      )
    )
  }

  def defaultColumnProperties(sort: String = "") = {
    Json.obj(
      "columnProperties" -> Json.obj(
        "label" -> Json.fromString(""),
        "alignment" -> Json.fromString(""),
        "format" -> Json.fromString(""),
        "sort" -> Json.fromString(sort)
      )
    )
  }

}
