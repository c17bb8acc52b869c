/*
 * Enriches each ETL record with an uploaded file's bytes, using record fields named in the step's
 * JSON settings to find the upload's name and optional category. build decodes those settings into
 * Info and returns run bound to them as the flow. buildPanel and savePanel let the same two
 * settings be edited. When the fields are missing or no upload matches, the record passes through
 * unchanged.
 */
package ambience
package ud.etl.upload

import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.{Observable => Source}
import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch.{Elixir, LoggingHelper2, LogMessage => Message}
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import ambience.etl.{Builder, BuildError, BsonFlow, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

object UploadReaderField extends PanelBuilder with LoggingHelper2 {
  import Builder.Context

  /**
   * Both values are field names inside each record, not the upload name or category itself.
   */
  final case class Info(name: String = "", category: String = "")

  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val cltn = new RichMongoCollection(mongoDB.database.getCollection[Document]("UploadDownloadFile"))

  val stepType: ETLStepType = ETLStepType("upload.UploadReaderField")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decoding failure becomes a BuildError; on success run is applied to cxt and info, leaving
    // the source record stream as the flow's input.
    step.json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info)(_))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Settings that don't decode fall back to empty defaults, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val name = PanelItem.text("name", "Name Field", info.name)

    val category = PanelItem.text("category", "Category Field", info.category)

    Task(Panel(List(name, category)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] = {
    Task(
      results.as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    )
  }

  def run(cxt: Context)(info: Info)(from: Source[ETLRecord]): Source[ETLRecord] = {
    from mapEval { doc =>
      // The name field is required; an empty category setting means "no category"
      val optPair = for {
        name <- doc.get[BsonString](info.name)
        cat <-
          if (info.category.isEmpty) Some(BsonString(""))
          else doc.get[BsonString](info.category)
      } yield (name, cat)

      optPair match {
        case Some((name, cat)) =>
          for {
            optDoc <- UploadReader.lookup(cxt)(UploadReader.Info(name.getValue, cat.getValue))
            _ <- logOptDoc(cxt, info, optDoc)
            // Bytes are fetched only when a document was found.
            optBytes <- optDoc.map(UploadReader.getBytes).getOrElse(Task.now(None))
            mime <- Task(getContentType(optDoc))
            _ <- logFoundBytes(cxt, optBytes, mime)
          } yield {
            // With bytes found, the record gains "bytes" and "mimeType"; without them it is
            // returned as is.
            optBytes.map { bytes =>
              doc.updated("bytes" -> bytes, "mimeType" -> mime)
            }.getOrElse(doc)
          }

        // Reached when the name field, or a configured category field, is absent; nothing is
        // logged.
        case None => Task.now(doc)
      }
    }
  }

  def getContentType(optDoc: Option[ETLRecord]): BsonString = {
    // A missing contentType or a missing document both give application/octet-stream.
    optDoc.flatMap(_.get[BsonString]("contentType"))
      .getOrElse(BsonString("application/octet-stream"))
  }

  def logOptDoc(cxt: Context, info: Info, optDoc: Option[ETLRecord]): Task[Unit] = {
    if (optDoc.isEmpty) {
      val msg = s"""Upload name="${info.name}" category="${info.category}" not found"""
      cxt.logT(Message.Error(msg))
    } else {
      Task.unit
    }
  }

  def logFoundBytes(
    cxt: Context,
    optBytes: Option[BsonBinary],
    mime: BsonString
  ): Task[Unit] = {
    optBytes.map { bytes =>
      cxt.logT(Message.Info(s"Found bytes: ${bytes.getData.length} with mimeType: ${mime.getValue}"))
    }.getOrElse(Task.unit)
  }
}
