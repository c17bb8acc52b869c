/*
 * Sets an elxRedirect field on each record, filled from a URL template using that record's own
 * fields. The step's JSON config decodes to Info. explain and buildPanel fall back to an empty URL
 * when decoding fails, savePanel stores the edited panel results as the step's JSON, and build
 * turns the decoded config into the mapping flow from run.
 */
package ambience.workflow.etl

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.param.Template
import com.alvator.mongodb.BsonUtils
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable

/** Set up an HTTP redirect, which takes the browser to a different URL, by setting the elxRedirect field on each record.
  */
object SetElxRedirect extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("workflow.SetElxRedirect")
  final case class Info(
      url: String = ""
  )

  override def explain(step: ETLStep): Task[Option[String]] = Task.now {
    // A bad config still yields explanation text, just with an empty URL.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    Some(s"Redirect HTTP Response to <pre>${info.url}</pre>")
  }

  override def buildPanel(
      cxt: PanelBuilder.Context,
      step: ETLStep
  ): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val output = PanelItem.text(id = "url", label = "URL", value = info.url)
    Task {
      Panel(List(output))
    }
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes Left carrying the circe error message; on success only the step's
      // json is replaced.
      results
        .as[Info]
        .bimap(_.message, info => step.copy(json = info.asJson))
    }
  def run(cxt: Builder.Context, info: Info)(
      from: Observable[ETLRecord]
  ): Observable[ETLRecord] =
    from.map { doc =>
      // Placeholders in the URL are resolved against this same record through lookup.
      doc.updated(
        "elxRedirect" -> Template(info.url).substitute(lookup(doc))
      )
    }

  def lookup(doc: ETLRecord)(key: String): Option[String] =
    // A key absent from the record gives None.
    BsonETL.get(doc, key).map(BsonUtils.asString)

  def build(
      cxt: Builder.Context,
      step: ETLStep
  ): Either[BuildError, BsonFlow] =
    // A config that fails to decode becomes a BuildError through error(step), so no flow is built.
    step.json.as[Info].bimap(error(step), run(cxt, _))
}
