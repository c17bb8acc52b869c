/*
 * Normalises every predefined view stored in a report's settings.predefines array.
 * handlePredefines reads the array, runs updatePredefines on each entry, and writes the results
 * back to the same key. Each entry goes through four actions that fill in layout.display and
 * layout.preview and rewrite data.groups and data.fields. Unlike GroupFieldHandler, these paths
 * are relative to the predefine object, and fields get no default cell properties.
 */
package ambience
package adhocreport
package resolvejson

import io.circe._
import AdhocReportJson._

import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor._
import com.alvator.json.JsonLens

import Model.{Preview, Preview500}

object PredefineHandler {

  val LayoutLens   = JsonLens.root.layout
  /**
   * Inside this object this DataLens is the one that groupAction and fieldAction use, so their
   * paths start at the predefine's own data key.
   */
  val DataLens     = JsonLens.root.data
  val PredefineLens = JsonLens.root.settings.predefines.arr

  def handlePredefines(adhocReport: Json, adhocFields: Vector[AdhocFieldHolder]) = {
    // A missing predefines array turns into Nil through the Option-to-List flatten.
    val predefines = PredefineLens.getOption(adhocReport).map(_.toList).toList.flatten
    val updatedPredefines = predefines.map(updatePredefines(adhocFields))

    // With no predefines the report is returned untouched rather than gaining an empty array.
    if (predefines.nonEmpty) {
      val addGroup = Add(Some(JsonPath("settings")), "predefines", Json.arr(updatedPredefines: _*))
      JsonProcessor.run(addGroup)(adhocReport)
    }
    else {
      adhocReport
    }
  }

  /**
   * The adhoc fields come first so that the method can be partially applied in the map above.
   */
  def updatePredefines(adhocFields: Vector[AdhocFieldHolder])(predefine: Json) = {
    val actions = displayAction(predefine) ::
        previewAction(predefine) ::
        groupAction(predefine, adhocFields) ::
        fieldAction(predefine, adhocFields) ::
        Nil
    JsonProcessor.run(actions, predefine)
  }

  private def groupAction(predefine: Json, adhocFields: Vector[AdhocFieldHolder]):Action = {
    val groups = DataLens.groups.arr.getOption(predefine).map(_.map(GroupHolder.apply)).getOrElse(Vector.empty[GroupHolder])
    val newGroups = Util.setColumnProperties(groups, adhocFields)
    Add(Some(JsonProcessor.JsonPath("data")), "groups", Json.arr(newGroups: _*))
  }

  private def fieldAction(predefine: Json, adhocFields: Vector[AdhocFieldHolder]): Action = {
    val fields = DataLens.fields.arr.getOption(predefine).map(_.map(FieldHolder.apply)).getOrElse(Vector.empty[FieldHolder])
    val newFields = Util.setColumnProperties(fields, adhocFields).map(Util.updateFieldsFunction)
    Add(Some(JsonProcessor.JsonPath("data")), "fields", Json.arr(newFields: _*))
  }

  private def displayAction(predefine: Json): Action = {
    // When no string is found at layout.display, ReportDisplay.defaultDisplay is written, so the
    // key is always present afterwards.
    val display = LayoutLens.display.string.getOption(predefine) match {
      case Some(value) => ReportDisplay.fromString(value)
      case None        => ReportDisplay.defaultDisplay
    }
    Add(Some(JsonPath("layout")), "display", Json.fromString(display.id))
  }

  private def previewAction(predefine: Json): Action = {
    // A predefine with no preview string gets Preview500.
    val preview = LayoutLens.preview.string.getOption(predefine) match {
      case Some(value) => Preview.fromString(value)
      case None        => Preview500
    }
    Add(Some(JsonPath("layout")), "preview", Json.fromString(preview.name))
  }

}
