/*
 * Writes the rows of an export's aggregate query into a temporary CSV file in Excel format, with
 * the column names written as a header when the object is built. run sends each document through
 * add, which prints one row as a side effect, then calls close to flush the file and return its
 * info; any failure closes the writer and gives Left with the error message.
 */
package ambience.ie.exportdata

import java.io.FileWriter
import java.nio.file.Path

import ambience.exportdata.ExportInfo
import ambience.ie.exportdata.ExportHandler.ExportFileInfo
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data.Schema
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.csv.{CSVFormat, CSVPrinter}
import org.mongodb.scala.bson.collection.immutable.Document

class ExportCSV(uuid: String, schema: Schema, cols: List[String]) extends ExportBuilder with LoggingHelper2 {

  val ext:  String = "csv"
  val path: Path   = createTempFile(ext)

  private val writer      = new CSVPrinter(new FileWriter(path.toFile), CSVFormat.EXCEL)
  private var recordCount = 0L

  writer.printRecord(cols: _*)
  log.info(s"[$uuid] Written CSV Header")

  /**
   * toListL only drains the stream, since add emits nothing.
   */
  def run(info: ExportInfo): Task[Either[String, ExportFileInfo]] =
    exportDB
      .getAggregate(info)
      .flatMap(add)
      .toListL
      .flatMap(_ => close(info))
      .onErrorRecover {
        case ex =>
          // Try keeps a failing close from hiding the original error.
          scala.util.Try(writer.close())
          log.error(s"run($info): $ex", ex)
          Left(Option(ex.getMessage).getOrElse(ex.toString))
      }
      .doOnFinish(result => Task(log.info(s"[$uuid] Run finished with $result")))

  def add(doc: Document): Observable[Document] = {

    val items = cols.map { col =>
      // A missing value becomes an empty cell, so each row keeps one cell per column.
      getDocValue(col, doc).map(format).getOrElse("")
    }

    writer.printRecord(items: _*)
    recordCount += 1
    // Logs at every 10,000th row, such as 10,000 and 20,000.
    if (recordCount % 10000 == 0) log.debug(s"[$uuid] Written $recordCount records")
    // the row is written as a side effect; nothing is emitted downstream
    Observable.empty

  }

  def close(info: ExportInfo): Task[Either[String, ExportFileInfo]] = Task {
    writer.close(true)
    log.info(s"[$uuid] Finished writing $recordCount records")
    recordCount = 0
    Right(buildFileInfo(info.exportId, path))
  }

}
