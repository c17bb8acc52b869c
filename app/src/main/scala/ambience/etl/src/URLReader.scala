/*
 * An ETL source step that, for each incoming record, reads the bytes at one configured URL into
 * that record with a success flag and MIME type, or with an error string if reading fails. build
 * decodes the step JSON into Info and returns a flow that calls run. run checks the URL once, then
 * calls load per record. File URLs are gated by canRead; buildPanel and savePanel round-trip the
 * url field through an editor panel.
 */
package ambience
package etl
package src

import cats.implicits._
import io.circe._, io.circe.generic.auto._, io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._
import com.alvator.arch._
import ambience.panel.Panel
import ambience.etl.serverui._

object URLReader extends PanelBuilder with LoggingHelper2 {

  final case class Info(url: String = "")

  val stepType = ETLStepType("src.URLReader")

  def build(cxt: Builder.Context, step: ETLStep): BuildError Either BsonFlow =
    // Decode failures become a BuildError through error.
    step.json.as[Info].bimap(error(step, _), info => { (from: Observable[ETLRecord]) => run(cxt)(info)(from) })

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    Task {
      // Missing or malformed JSON gives an empty url instead of failing the panel.
      val info = step.json.as[Info].toOption.getOrElse(Info())
      Panel(
        List(PanelItem.text("url", "URL", info.url))
      )
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[String Either ETLStep] =
    Task {
      results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // A malformed URL fails the whole stream, not one record.
    scala.util.Try { new java.net.URL(info.url) } match {
      case scala.util.Success(url) =>
        // The same URL is fetched again for every incoming record.
        from.mapEval(load(cxt, url))
      case scala.util.Failure(err) =>
        Observable raiseError new ETLException("Invalid URL " + info.url, err)
    }

  def load(cxt: Builder.Context, url: java.net.URL)(doc: ETLRecord): Task[ETLRecord] = {
    // file URLs are only allowed below the configured readable directories
    val ok = if (url.getProtocol != "file") true
             else canRead(new java.io.File(url.getPath))
    if (ok) {
      (cxt logT LogMessage.Info("Loading " + url)).flatMap { _ =>
        // Read failures are caught so the record gets success false and the error text while the
        // stream continues.
        val tryBytes = scala.util.Try { log.infoElapsedTime("Loading " + url) { url.openStream.contents } }
        tryBytes match {
          case scala.util.Success(bytes) =>
            // The MIME type comes from the URL path alone.
            val mimeType = MimeInfo mimeType (Path(url.getPath))
            Task now (doc.updated(
              "success" -> BsonBoolean(true),
              "bytes"   -> BsonBinary(bytes),
              "mimeType" -> BsonString(mimeType.value)))
          case scala.util.Failure(ex) =>
            val doc2 = doc.updated(
              "success" -> BsonBoolean(false),
              "error" -> BsonString(ex.toString))
            cxt logT LogMessage.Error(ex.toString) as doc2
        }
      }
    }
    else {
      // A disallowed file path fails the Task, unlike a read error.
      Task raiseError new ETLException("URLReader reading from " + url.getPath +
                                       " disallowed (see elixir.data.url.readable)")
    }
  }

  def canRead(f: java.io.File): Boolean = {
    // An empty URLReadable list makes exists false, so every file URL is refused.
    val ret = URLConfig.URLReadable exists f.isChildOf
    if (! ret) {
      log.info("canRead: " + f.getAbsolutePath)
      log.info("Does not match:\n" + 
               URLConfig.URLReadable.map(_.getAbsolutePath).mkString("\n"))
    }
    ret
  }
}
