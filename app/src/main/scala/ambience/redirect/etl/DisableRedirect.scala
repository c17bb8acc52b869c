/*
 * ETL step that turns off stored redirects named by a field of each record. The panel methods read
 * and write the step's JSON as Info, which holds only that field name; build decodes the same JSON
 * and passes it to run, which sets enabled to false on the matching Redirects document and passes
 * each record on.
 */
package ambience.redirect.etl

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexDB, CodexFilter, CodexUpdate}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBoolean, BsonString}

object DisableRedirect extends PanelBuilder {
  val stepType = ETLStepType("redirect.DisableRedirect")

  lazy val cltnT = Elixir.get[CodexDB].getCodexCollection("Redirects")

  final case class Info(urlField: String = "")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Step JSON that cannot be decoded falls back to an empty field name, so the panel still
    // opens.
    val info = step.json.as[Info].toOption getOrElse Info()
    val url  = PanelItem.text("urlField", "URL Field", info.urlField)
    Task(Panel(url :: Nil))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))

  // Disables the redirect whose URL is read from each record's configured field
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // The privilege is checked once when the flow is applied; without it no record is updated.
    if (cxt.user.privileges contains "mod-redirect-edit") from mapEval { doc =>
      // Records with no string under the field are logged as errors instead of updated.
      doc.get[BsonString](info.urlField).map(_.getValue).map(url =>
        for {
          _    <- cxt.logT(LogMessage.Debug(s"Disabling redirect $url"))
          cltn <- cltnT
          _    <- cltn.updateOneT(CodexFilter.Eq("url", BsonString(url)),
                                  CodexUpdate.Set("enabled", BsonBoolean(false)))
        } yield doc
      ).getOrElse(cxt.logRecord(doc, LogMessage.Error(s"No URL available in ${info.urlField}")))
    }
    else cxt.logStart(from, LogMessage.Error("User does not have mod-redirect-edit privileges"))
}
