/*
 * Assigns a sheet name to each drill-down group path and records every assignment in a mutable
 * list per instance. The base name is the path's last element, cut to 27 characters, with
 * characters that are forbidden in sheet names replaced by underscores. A new path whose base name
 * is already taken gets the suffix `-n`, one past the highest id recorded for that name. Both
 * fetch methods register an unseen path as a side effect.
 */
package ambience.adhocreport.`export`.xlsx.builder.drilldown

import scala.collection.mutable.ListBuffer
import ambience.adhocreport.Model.Path
import ambience.adhocreport.report.ReportUtil.extractString

object DrillDownLink {
  import scala.util.matching.Regex

  val pattern: Regex = "([a-zA-Z]+-)(\\d+)".r

  /**
   * With name "Aug 2016" and id 2, getName gives "Aug 2016-2"; with no id it gives the bare name.
   */
  final case class SheetName(groupPath: Path, name: String, idOpt: Option[Int] = None) {
    def getName: String = idOpt match {
      case Some(id) => s"$name-$id"
      case _        => name
    }
  }

  def buildGroupName(groupPath: Path): String = {
    // An empty path gives "". Cutting to 27 characters keeps a `-n` suffix of up to three digits
    // within Excel's 31-character sheet-name limit.
    val groupName = groupPath.lastOpt map extractString getOrElse "" take 27
    replaceForbiddenChar(groupName)
  }

  def replaceForbiddenChar(value: String) =
    // Replaces : [ ] * / \ ? and . with "_", so "Q1/2017" becomes "Q1_2017".
    value.replaceAll("[:\\[\\]*/\\\\?\\.]", "_")
}

class DrillDownLink {

  private val existingSheetName = ListBuffer.empty[DrillDownLink.SheetName]

  def fetchOrCreateSheetName(groupPath: Path): String =
    existingSheetName.find(_.groupPath == groupPath) match {
      case Some(sheet) => sheet.getName
      case _           =>
        val name = DrillDownLink.buildGroupName(groupPath)
        // None sorts before Some, so lastOption is the entry with the highest id. If "Aug 2016"
        // and "Aug 2016-1" exist, the next one is "Aug 2016-2".
        existingSheetName.filter(_.name == name).sortBy(_.idOpt).lastOption match {
          case Some(sheet) => getSheetNameWithIncrement(sheet, groupPath, name)
          case _           => getNewSheetName(groupPath, name)
        }
    }

  def fetchSheetLink(groupPath: Path): String = {
    // Unlike fetchOrCreateSheetName, this picks the entry with the highest id among those recorded
    // for the path, not the first one found.
    existingSheetName.filter(_.groupPath == groupPath).sortBy(_.idOpt).lastOption match {
      case Some(sheet) => sheet.getName
      case _           =>
        val name = DrillDownLink.buildGroupName(groupPath)
        existingSheetName.filter(_.name == name).sortBy(_.idOpt).lastOption match {
          case Some(sheet) => getSheetNameWithIncrement(sheet, groupPath, name)
          case _           => getNewSheetName(groupPath, name)
        }
    }
  }
  def getSheetNameWithIncrement(sheet: DrillDownLink.SheetName, groupPath: Path, name: String): String = {
    // A missing id counts as 0, so the first duplicate of a name gets suffix -1.
    val id       = (sheet.idOpt getOrElse 0) + 1
    val newSheet = DrillDownLink.SheetName(groupPath, name, idOpt = Some(id))
    existingSheetName addOne newSheet
    newSheet.getName
  }

  def getNewSheetName(groupPath: Path, name: String): String = {
    val newSheet = DrillDownLink.SheetName(groupPath, name, idOpt = None)
    existingSheetName addOne newSheet
    newSheet.getName
  }

  /**
   * Prints each recorded entry to standard output.
   */
  def dump(): Unit = existingSheetName foreach println
}
