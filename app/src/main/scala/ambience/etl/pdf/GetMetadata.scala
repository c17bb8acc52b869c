/*
 * Reads the PDF held as binary in each record's "bytes" and adds its page count and document
 * information. build maps every record through read, which parses inside a Task. metadata loads
 * the document with PDFHelper, keeps only the information fields that are set and closes the
 * document in every case. A record without bytes, or whose parsing throws, is passed to
 * cxt.logRecord with an error. The step has no settings: its panel is empty and saving returns the
 * step unchanged.
 */
package ambience.etl.pdf

import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.ocr.etl.PDFHelper
import ambience.panel.Panel
import com.alvator.arch.LogMessage.Error
import io.circe.Json
import monix.eval.Task
import org.bson.BsonBinary
import org.mongodb.scala.bson.{BsonDateTime, BsonDocument, BsonString, BsonValue}

import scala.util.{Failure, Success, Try}

/**
 * The PDF in "bytes" read: its page count in "pageCount" and its document information (title, author, subject,
 * keywords, creator, producer, creation and modification dates, those it has) in "metadata".
 */
final object GetMetadata extends PanelBuilder {

  val stepType: ETLStepType = ETLStepType("pdf.GetMetadata")

  /**
   * No settings to decode, so building always succeeds.
   */
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    Right(_.mapEval(read(cxt)))

  def read(cxt: Context)(doc: ETLRecord): Task[ETLRecord] =
    doc.get[BsonBinary]("bytes") match {
      case Some(bytes) =>
        // The Try turns a parse exception into a logged record rather than a failed stream; Task
        // defers the parsing until the flow runs it.
        Task(Try(metadata(bytes.getData))).flatMap {
          case Success((pageCount, info)) => Task.now(doc.updated("pageCount" -> pageCount, "metadata" -> info))
          case Failure(ex)                => cxt.logRecord(doc, Error(s"Can't read the PDF: $ex"))
        }
      case None        => cxt.logRecord(doc, Error("PDF bytes missing at bytes"))
    }

  def metadata(bytes: Array[Byte]): (Int, BsonDocument) = {
    val document = PDFHelper.loadDocument(bytes)
    // try/finally closes the document even when a getter throws.
    try {
      val info = document.getDocumentInformation
      // Each getter may return null; Option maps null to None and the collect below drops it, so a
      // PDF with only a title gives metadata {title}. Dates go from Calendar to epoch millis.
      val fields: List[(String, Option[BsonValue])] = List(
        "title"            -> Option(info.getTitle).map(BsonString(_)),
        "author"           -> Option(info.getAuthor).map(BsonString(_)),
        "subject"          -> Option(info.getSubject).map(BsonString(_)),
        "keywords"         -> Option(info.getKeywords).map(BsonString(_)),
        "creator"          -> Option(info.getCreator).map(BsonString(_)),
        "producer"         -> Option(info.getProducer).map(BsonString(_)),
        "creationDate"     -> Option(info.getCreationDate).map(c => BsonDateTime(c.getTimeInMillis)),
        "modificationDate" -> Option(info.getModificationDate).map(c => BsonDateTime(c.getTimeInMillis))
      )
      (document.getNumberOfPages, BsonDocument(fields.collect { case (k, Some(v)) => k -> v }))
    } finally document.close()
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = Task.now(Panel(Nil))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task.now(Right(step))
}
