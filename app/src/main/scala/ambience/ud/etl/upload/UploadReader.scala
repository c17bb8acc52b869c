/*
 * Attaches the bytes and MIME type of a stored upload to each record passing through an ETL step.
 * The step's JSON holds a name and category, which the panel methods let a user edit and save.
 * build decodes that JSON and hands the flow to run. For each record, run finds the matching
 * document in the UploadDownloadFile collection, limited by the user's access filter, then reads
 * its content through the store.
 */
package ambience.ud.etl.upload

/* Elixir packages */
import com.alvator.arch._
import com.alvator.mongodb._

/* Local packages */
import ambience.etl._
import serverui.{PanelBuilder, PanelItem}, PanelBuilder.Context
import ambience.{framework => f}, f.URFilter2
import ambience.panel.Panel
import ambience.ud.store.Store

/* Circe packages */
import io.circe.Json
import io.circe.parser._
import io.circe.generic.auto._
import io.circe.syntax._

import org.mongodb.scala._
import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters, Filters._
import org.mongodb.scala.bson.conversions.Bson

/* Monix actions */
import monix.eval.Task
import monix.reactive.Observable

/* Java packages */
import java.io.ByteArrayOutputStream

/* Cats packages */
import cats.implicits._

object UploadReader extends PanelBuilder with LoggingHelper2 {
  final case class Info(name: String = "", category: String = "")

  lazy val mongoDB = Elixir.get[MongoDB]

  lazy val cltn =
    new RichMongoCollection(
      mongoDB.database.getCollection[Document]("UploadDownloadFile"))

  lazy val store = Store.etl

  override val stepType = ETLStepType("upload.UploadReader")

  /**
   * A decode failure becomes a BuildError; on success, run with the context and Info applied is
   * the flow.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json
      .as[Info]
      .bimap({ err => error(step, err) }, { info => run(cxt)(info)})

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // If the stored JSON does not decode, both fields start empty.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val name = PanelItem.text("name", "Name", info.name)
    val category = PanelItem.text("category", "Category", info.category)

    Task {
      Panel(name :: category :: Nil)
    }
  }

  def savePanel(cxt: Context, step: ETLStep,
      results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns circe's message; otherwise the step's JSON is replaced by the
    // re-encoded Info.
    results.as[Info].bimap({ err => err.message },
      { info => step.copy(json = info.asJson) })
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Lookup and read repeat for every record; if no document matches or no bytes are read, the
    // record passes through unchanged.
    from mapEval { doc =>
      for {
        optDoc <- lookup(cxt)(info)
        _ <- logOptDoc(cxt, info, optDoc)

        optBytes <- optDoc map { getBytes } getOrElse { Task.now(None) }
        mime <- Task { getContentType(optDoc) }
        _ <- logFoundBytes(cxt, optBytes, mime)
      } yield optBytes map {bytes =>
        doc.updated("bytes" -> bytes, "mimeType" -> mime)
      } getOrElse doc
    }

  /**
   * Falls back to application/octet-stream when there is no document or no string contentType
   * field.
   */
  def getContentType(optDoc: Option[ETLRecord]) =
    optDoc flatMap { doc => doc.get[BsonString]("contentType") } getOrElse {
      BsonString("application/octet-stream")
    }

  def logOptDoc(cxt: Builder.Context, info: Info,
      optDoc: Option[ETLRecord]): Task[Unit] =
    if (optDoc.isEmpty) {
      val name = info.name
      val category = info.category

      cxt.logT(
        LogMessage.Error(s"""Upload name="$name" category="$category" not found"""))
    } else {
      Task.unit
    }

  def logFoundBytes(cxt: Builder.Context, optBytes: Option[BsonBinary],
      mime: BsonString): Task[Unit] =
    optBytes map { bytes =>
      val mimeType = mime.getValue
      cxt.logT(
        LogMessage.Info(s"Found bytes: ${bytes.getData.length} with mimeType: $mimeType"))
    } getOrElse Task.unit

  /**
   * Name and category must both match exactly, and the user's access filter must also match; only
   * the first match is used.
   */
  def lookup(cxt: Builder.Context)(info: Info): Task[Option[ETLRecord]] = {
    val name: Bson = Filters.eq("name", info.name)
    val cat: Bson = Filters.eq("category", info.category)

    for {
      userFilter <- URFilter2.getAccessFilter(cxt.user)
      doc <- cltn.findO(and(name, cat, userFilter)).firstOptionL
    } yield doc
  }

  /**
   * The document is turned into JSON for the store, which writes the content into a memory buffer;
   * unparseable JSON logs a warning and gives None.
   */
  def getBytes(doc: ETLRecord) =
    parse(doc.toJson) match {
      case Left(err) =>
        log.warn(err)
        Task.now(None)

      case Right(json) =>
        val baos = new ByteArrayOutputStream
        store.readToOutputStream(json, baos) map { _ =>
          Some(BsonBinary(baos.toByteArray))
        }
    }
}
