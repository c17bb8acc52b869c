/*
 * Logs warnings about records with duplicate _id values that failed an import, keyed either by
 * import settings or by an upload context's file name.
 */
package ambience.ie.importdata

import ambience.importdata.ImportModel
import ambience.ie.importdata.StoreDataHandler.Context
import com.alvator.arch.LoggingHelper2

object ImportLogging extends LoggingHelper2 {

  def duplicatesFound(importSettings: ImportModel.ItemImportSettings, ids: List[String]): Unit = {
    log.warn("Import failed for import item: " + importSettings.importId)
    log.warn(s"Name:${importSettings.name}")
    log.warn("Records with Duplicate _id found")
    log.warn("Logging duplicate _id list")
    // Ids go comma-joined on one line; an empty list yields an empty warning.
    log.warn(ids.mkString(","))
  }

  def duplicatesFound(cxt: Context, ids: List[String]): Unit = {
    log.warn("Upload failed for file: " + cxt.fileName)
    log.warn("Records with Duplicate _id found")
    log.warn("Logging duplicate _id list")
    log.warn(ids.mkString(","))
  }
}
