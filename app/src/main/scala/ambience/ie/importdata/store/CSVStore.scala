package ambience.ie.importdata.store

import java.io.{BufferedInputStream, InputStreamReader}
import scala.jdk.CollectionConverters._
import scala.util.Try
import com.alvator.coredata.JsonProcessor
import com.alvator.coredata.JsonProcessor.{Default => JProExpr}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.csv.{CSVFormat, CSVParser, CSVRecord}
import org.apache.commons.csv.CSVFormat.{Builder => CSVBuilder}
import org.apache.commons.io.input.BOMInputStream
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.ie.FileUploadUtil._
import ambience.ie.importdata.StoreDataHandler.{Context => Cxt, _}
import ambience.ie.importdata.Util.safeFieldName

object CSVStore extends ambience.ie.importdata.StoreDataHandler:
  def runImpl(cxt: Cxt): Task[Either[String, StoreResult]] =
    log.info(s"Storing CSV to temp collection ${cxt.tempCltnName}")

    try
      // Dropping the byte order mark keeps it out of the first header name.
      val bis = new BOMInputStream.Builder().setInputStream(getInputStream(cxt.file)).get
      val in = new InputStreamReader(new BufferedInputStream(bis), "UTF-8")
      val csvFormat = CSVBuilder.create(CSVFormat.RFC4180)
        .setHeader().setSkipHeaderRecord(true)
        .setIgnoreSurroundingSpaces(true).build

      val parser =
        // If the header cannot be parsed, the reader is closed before rethrowing, and the outer
        // catch turns the error into Left.
        try csvFormat.parse(in)
        catch case e: Exception =>
          Try(in.close())
          throw e
      val headers = parser.getHeaderMap.asScala.keys.toList
      
      if headers.isEmpty then
        Try(in.close())
        Task.now(Left("Import Failed No CSV Header Found"))
      else
        // Closed only after every batch is written or the write fails, since the parser reads
        // lazily from this reader; a close failure is ignored.
        write(parser)(cxt).guarantee(Task(Try(in.close())).void) map { total => 
          Right(Success(total)) 
        }
    catch case e: Exception => Task.now(Left(s"Import Failed: ${e.getMessage}"))

  def write(parser: CSVParser)(implicit cxt: Cxt): Task[Long] = 
    // The iterator is created lazily inside a Task and grouped into lists of up to batchSize
    // records.
    val source = Observable.fromIteratorBuffered(Task(parser.iterator.asScala), batchSize)
    // Monix flatMap concatenates, so batches are written one after another, never concurrently.
    source.executeAsync.flatMap { recs => 
      val docs = recs.map(toDocument).toList
      Observable.fromTask(importDB.writeTempData(cxt.tempCltnName, cxt.user, docs))
    }.sumL

  def toDocument(rec: CSVRecord): Document = 
    val json = buildJson(rec)
    Document(json.noSpaces)

  def buildJson(rec: CSVRecord): Json =
    // Each key is trimmed and passed through safeFieldName, and every value stays a JSON string,
    // so " age " with value 42 is stored as the string "42".
    val actions = rec.toMap.asScala.map { (key, value) =>
      JProExpr(name = safeFieldName(key.trim), value = Json.fromString(value))
    }.toList
    JsonProcessor.run(actions, Json.fromFields(List()))
