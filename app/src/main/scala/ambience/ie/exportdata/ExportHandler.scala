/*
 * Routes an export request to a CSV, BSON, JSON or XLSX exporter chosen by the export type, timing
 * the run and logging its start and end. CSV and XLSX get the schema's field names minus discarded
 * ones, while BSON and JSON get a per-document filter that strips discarded keys. An unknown type
 * yields a Left and runs no exporter.
 */
package ambience.ie.exportdata

import java.nio.file.Path

import ambience.exportdata.ExportInfo
import ambience.ie.db.ExportDB
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.coredata.Data.{Field, Schema}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Export handler implementation.
 */
object ExportHandler extends LoggingHelper2 {
  // Wrapping class holding export information in a file.
  case class ExportFileInfo(exportId: String, path: Path, exportType: String)

  /**
   * Resolved from Elixir on first access rather than when the object is initialised.
   */
  lazy val jsonDB: ExportDB = Elixir.get[ExportDB]

  /**
   * Run export activity.
   *
   * @return Either error string or the exported file info.
   */
  def run(uuid: String, schema: Schema, info: ExportInfo): Task[Either[String, ExportFileInfo]] = {
    for {
      start <- Task(System.currentTimeMillis)
      _ <- logInfo(s"[$uuid] ExportHandler running")
      cols = getColumns(schema, info.discardMetadata, info.discardList)

      res <- info.exportType match {
        case "csv" => ExportCSV(uuid, schema, cols).run(info)
        // removeJSONDiscards(info) is partially applied, so the exporter receives a Document =>
        // Document function.
        case "bson" => ExportBSON(uuid, removeJSONDiscards(info)).run(info)
        case "json" => ExportJSON(uuid, removeJSONDiscards(info)).run(info)
        case "xlsx" => ExportXLSX(uuid, "export", schema, cols).run(info)
        case x =>
          log.warn(s"[$uuid] Unsupported export format: $x")
          Task.now(Left(s"Unsupported export format: $x"))
      }

      _ <- logInfo(s"[$uuid] ExportHandler completed. Elapsed time: ${System.currentTimeMillis - start}ms")
    } yield res
  }

  /**
   * Get non discardable columns from schema.
   */
  def getColumns(schema: Schema,
                 discardMetadata: Boolean,
                 discardList: List[String]): List[String] = {
    def discard(field: Field): Boolean = {
      val name = field.name
      // && binds tighter than ||, so a listed name is dropped even when discardMetadata is false;
      // "_metadata.ts" is kept only if metadata is not discarded and it is not listed.
      discardMetadata && name.startsWith("_metadata.") || discardList.contains(name)
    }

    schema.fields.filterNot(discard).map(_.name)
  }

  // Drops the discarded keys (and the metadata, if requested) from a document.
  def removeJSONDiscards(info: ExportInfo)(doc: Document): Document = {
    val partial = doc -- info.discardList
    // Removes only the top-level "_metadata" key, whereas getColumns matches names starting with
    // "_metadata.".
    if (info.discardMetadata) partial - "_metadata" else partial
  }

  def logInfo(msg: => String): Task[Unit] = Task(log.info(msg))
}
