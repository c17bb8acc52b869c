/*
 * Builds an ETL step that adds an "elxRedirect" URL to each record, made from the project web URL,
 * a chosen form and workflow, and a string field read from the record. The step's settings are
 * stored as Info JSON on the ETLStep. buildPanel and savePanel move those settings to and from an
 * editing panel, and build decodes them to connect run to the record stream.
 */
package ambience
package form.etl

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.module.ProjectConfig
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString

object SetElxRedirect extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("form.SetElxRedirect")

  final case class Info(form: String = "", workflow: String = "", formField: String = "_id")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep) = {
    // If the stored JSON does not decode, the panel falls back to Info(), which has an empty form
    // and workflow and "_id" as the field.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    for {
      forms     <- FormCategory.loadForms(cxt.user)
      workflows <- FormCategory.loadWorkflows(cxt.user)
    } yield {
      val form = PanelItem.select("form", "Form", Json.fromString(info.form), forms.map(asChoice))
      val workflow = PanelItem.select("workflow", "Workflow", Json.fromString(info.workflow), workflows.map(asChoice))
      val formField = PanelItem.text("formField", "Instance Field", info.formField)
      Panel(List(form, workflow, formField))
    }
  }

  def asChoice(idName: FormCategory.IdName): Panel.SelectChoice = Panel.SelectChoice(idName.name, Json.fromString(idName.id))

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json) = {
    Task {
      results.as[Info].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }
  }

  def run(cxt: Builder.Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.mapEval { doc =>
      BsonETL.get(doc, info.formField) match {
        case Some(v: BsonString) =>
          val prefix = Elixir.get[ProjectConfig].WebURL
          // For example, form "f1", workflow "w1" and field value "abc" give prefix +
          // "/form-runtime/f1/w1/abc/index.html".
          val url = prefix + "/form-runtime/" + info.form + "/" + info.workflow + "/" + v.getValue + "/index.html"
          Task.now(doc.updated("elxRedirect" -> url))

        // If the field is missing or is not a BSON string, the record gets no URL and is handled
        // by logRecord with a warning.
        case _ => cxt.logRecord(doc, LogMessage.Warn("Missing string formField: " + info.formField))
      }
    }
  }

  def build(cxt: Builder.Context, step: ETLStep) = {
    // Returns run partly applied to cxt and info, as a function over the stream, or error(step,
    // err) if decoding fails.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt, info) _
    )
  }
}
