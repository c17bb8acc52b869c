/*
 * Deletes entries from the "Redirects" collection, one per incoming record, using a URL read from
 * a record field whose name is configured on the step. The panel methods read and write the step's
 * JSON as an Info holding that field name. build decodes the same JSON and returns run, partly
 * applied, as the flow. run checks the user's privilege once, then for each record logs, deletes
 * the first redirect whose url matches, and passes the record on unchanged.
 */
package ambience.redirect.etl

import ambience.base.CodecExtras._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage.{Debug, Error}
import com.alvator.codex.CodexFilter.Eq
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object RemoveRedirect extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("redirect.RemoveRedirect")

  /**
   * A monix Task is re-evaluated on each run, so each record's flatMap runs the collection lookup
   * again.
   */
  lazy val cltnT: Task[CodexCollection] =
    Elixir.get[CodexDB].getCodexCollection("Redirects")

  final case class Info(urlField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to an empty field name, so the panel still
    // opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val url = PanelItem.text("urlField", "URL Field", info.urlField)
    Task(Panel(url :: Nil))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info) _
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Without the privilege, no record is processed: the whole stream is handed to logStart with
    // an error.
    if (cxt.user.privileges.contains("mod-redirect-edit"))
      from
        .mapEval { doc =>
          doc.get[BsonString](info.urlField)
            .map(_.getValue)
            .map { url =>
              cxt.logT(Debug("Removing redirect " + url)).flatMap { _ =>
                cltnT.flatMap { cltn =>
                  cltn.deleteOneT(Eq("url", BsonString(url))).map(_ => doc)
                }
              }
            }
            .getOrElse(cxt.logRecord(doc, Error("No URL available in " + info.urlField)))
        }
    else
      cxt.logStart(from, Error("User does not have mod-redirect-edit privileges"))
}
