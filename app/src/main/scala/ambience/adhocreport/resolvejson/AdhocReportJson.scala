/*
 * Produces the resolved ad hoc report JSON. Fields are read once and wrapped as holders, then
 * passed first to group and field handling and then to predefine handling. The result is
 * deep-merged over a default skeleton built from the sort fields. The holder types give optional,
 * typed reads of single JSON properties.
 */
package ambience
package adhocreport
package resolvejson

import com.alvator.json.JsonLens
import io.circe.Json

object AdhocReportJson {

  val DataLens     = JsonLens.root.settings.data
  val PredefineLens= JsonLens.root.settings.predefines.arr
  val AdhocFieldLens= JsonLens.root.fields.arr

/*
apply method merges the report json over default settings (sortFields, predefines, derivatives,
table properties and layout) after handling its groups, fields and predefines.
 */

  def apply(adhocReport: Json, sortFields: Json): Json = {
    val adhocReportComplementary = buildAdhocReportComplementary(sortFields)
    // A missing or non-array fields value gives an empty Vector, so both handlers then receive no
    // holders.
    val adhocFields=AdhocFieldLens.getOption(adhocReport).map(_.map(AdhocFieldHolder(_))).getOrElse(Vector())
    val adhocReport2 =GroupFieldHandler.handleGroupsFields(adhocReport, adhocFields)
    // Predefines are applied to the already group-handled JSON but use the holders built from the
    // original report.
    val adhocReport3 =PredefineHandler.handlePredefines(adhocReport2, adhocFields)
    // The report wins over the defaults: a report settings.predefines array replaces the empty
    // one, and absent keys such as tableProperties keep their default values.
    adhocReportComplementary.deepMerge(adhocReport3)
  }

  def buildAdhocReportComplementary(sortFields: Json): Json =
    Json.obj(
      "sortFields" -> sortFields,
      "settings"   -> Json.obj(
        "predefines" -> Json.arr(),
        "derivatives" -> Json.arr(),
        "tableProperties" -> defaultTableProperties(),
        "layout" -> Json.obj("preview" -> Json.fromString(Model.Preview500.name))
      )
    )

  def defaultTableProperties(): Json =
    Json.obj(
      "title" -> Json.fromString(""),
      "allHeader" -> Json.obj("show" -> Json.fromBoolean(false), "name" -> Json.fromString("")),
      "allFooter" -> Json.obj("show" -> Json.fromBoolean(false), "name" -> Json.fromString("")),
    )

  sealed trait BaseHolder {
    def json: Json
    /**
     * Each call reads the value again from json, and a missing or non-string name gives None.
     */
    def name: Option[String] = JsonLens.root.name.string.getOption(json)
  }

  final case class AdhocFieldHolder(override val json: Json) extends BaseHolder {
    def prettyName: Option[String] = JsonLens.root.prettyName.string.getOption(json)
    def format: Option[String] = JsonLens.root.format.string.getOption(json)
    def alignment: Option[String] = JsonLens.root.alignment.string.getOption(json)
  }
  sealed trait DimHolder extends BaseHolder {
    def sort: Option[String] = JsonLens.root.sort.string.getOption(json)
  }
  final case class GroupHolder(override val json: Json) extends DimHolder {
    /**
     * These flags are read from a nested properties object, not from the top level of the group.
     */
    def showHeader: Option[Boolean] = JsonLens.root.properties.showHeader.boolean.getOption(json)
    def showFooter: Option[Boolean] = JsonLens.root.properties.showFooter.boolean.getOption(json)
  }
  final case class FieldHolder(override val json: Json) extends DimHolder {
    def function: Option[String] = JsonLens.root.function.string.getOption(json)
  }
}
