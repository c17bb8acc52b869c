/*
 * Reads the URL held in a string field of each ETL record, handing the fetch to URLReader. The
 * step's JSON decodes to Info, which names the field; build feeds it to run, and buildPanel and
 * savePanel show and store that field in the server UI.
 */
package ambience.etl.src

import ambience.etl.*
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

import java.net.URL
import scala.util.{Failure, Success, Try}

/**
 * A "src" step that assumes that an input field contains a URL.
 * It will open (read) these URLs via URLReader.
 */
object URLFieldReader extends PanelBuilder with LoggingHelper2 {

  /**
   * The default field "url" is also what the panel shows when a step's JSON fails to decode.
   */
  final case class Info(urlField: String = "url")
  
  val stepType: ETLStepType = ETLStepType("src.URLFieldReader")
  
  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError via error(step); otherwise run is partly applied,
    // leaving the record stream as its last argument.
    step.json.as[Info].bimap(error(step), run(cxt))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Task(Panel(List(
      PanelItem.text("urlField", "URL Field", info.urlField)
    )))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }
  
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Monix flatMap concatenates, so records load one at a time and keep their input order.
    from.flatMap(doc => load(cxt, info)(doc))

  // Records without a string in the URL field pass through unchanged
  def load(cxt: Context, info: Info)(doc: ETLRecord): Observable[ETLRecord] =
    doc.get[BsonString](info.urlField).map(_.getValue).map { urlString =>
      Try(new URL(urlString)) match {
        case Success(url) =>
          Observable.fromTask(URLReader.load(cxt, url)(doc))
        case Failure(ex) =>
          // A string that is not a valid URL fails the whole stream rather than skipping the
          // record.
          Observable.raiseError(ETLException(s"Invalid URL: $urlString: $ex"))
      }
    }.getOrElse(Observable.now(doc))
}
