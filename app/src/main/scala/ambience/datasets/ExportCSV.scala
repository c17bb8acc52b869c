/*
 * Writes export rows as Excel-flavoured CSV into a temporary file and then streams that file's
 * bytes. The constructor creates the file and writes the header of column labels. Each `add`
 * appends one record. `buildSource` closes the printer and returns the stream, so every `add` must
 * come before it.
 */
package ambience
package datasets

import java.io.FileWriter
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.alvator.arch.DataBytes
import com.alvator.coredata.Data
import com.alvator.mongodb.BsonUtils
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.apache.commons.csv.{CSVFormat, CSVPrinter}
import org.mongodb.scala.bson.collection.immutable.Document

class ExportCSV(schema: Data.Schema, cols: List[ExportColumn]) extends ExportBuilder {

  implicit val scheduler: Scheduler = Scheduler.global

  private val filePath = Files.createTempFile("export", ".csv")

  private val writer = new CSVPrinter(new FileWriter(filePath.toFile, StandardCharsets.UTF_8), CSVFormat.EXCEL)

  val contentType: String = "text/csv; charset=UTF-8"

  // The header is written during construction, so it always precedes the first `add` record.
  writer.printRecord(cols.map(_.label): _*)

  def add(doc: Document): Unit = {
    val items = cols.map { col =>
      // A missing field becomes an empty string, keeping each record as wide as the header.
      BsonUtils.get(doc, col.field).map(ExportBuilder.format).getOrElse("")
    }
    writer.printRecord(items: _*)
  }

  def buildSource(): Observable[Array[Byte]] = {
    // Flushes and closes the printer so the file is complete before it is read.
    writer.close(true)
    // the temp file is removed once streaming ends, whether completed, failed or cancelled
    DataBytes(filePath.toFile).observable.guarantee(Task(Files.delete(filePath)))
  }

}
