/*
 * An ETL step that reads a URL string from a configured field of each record and sets enabled to
 * true on the matching document in the Redirects collection, emitting the record unchanged. The
 * panel methods read and write the step's JSON as Info, and build decodes that same JSON to plug
 * run into the flow. Records are processed only if the user holds the mod-redirect-edit privilege;
 * otherwise the stream goes to logStart with an error.
 */
package ambience
package redirect
package etl

import ambience.etl._
import ambience.etl.serverui.{PanelItem, PanelBuilder}
import ambience.panel._

import cats.implicits._
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB, CodexFilter, CodexUpdate}
import com.alvator.arch._

import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.{BsonBoolean, BsonString}

object EnableRedirect extends PanelBuilder {
  val stepType = ETLStepType("redirect.EnableRedirect")

  final case class Info(urlField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the JSON is missing or malformed, an empty urlField is used so the panel still renders.
    val info = step.json.as[Info].toOption getOrElse Info()
    val url = PanelItem.text("urlField", "URL Field", info.urlField)
    Task(Panel(List(url)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; on success, run is partially applied to give the
    // flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if (cxt.user.privileges contains "mod-redirect-edit") {
      from.mapEval { doc =>
        // A field that is absent or not a BsonString gives None, so the record is logged as an
        // error instead of updated.
        doc.get[BsonString](info.urlField).map(_.getValue).map { url =>
          for {
            _ <- cxt.logT(LogMessage.Debug(s"Enabling redirect $url"))
            cltn <- cltnT
            // Only one document whose url equals the value is updated, and the record is emitted
            // after that update completes.
            _ <- cltn.updateOneT(CodexFilter.Eq("url", BsonString(url)), CodexUpdate.Set("enabled", BsonBoolean(true)))
          } yield doc
        }.getOrElse(cxt.logRecord(doc, LogMessage.Error(s"No URL available in ${info.urlField}")))
      }
    } else {
      cxt.logStart(from, LogMessage.Error("User does not have mod-redirect-edit privileges"))
    }

  /**
   * The Task value is created once, on first access.
   */
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Redirects")
}
