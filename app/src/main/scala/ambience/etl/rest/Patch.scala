/*
 * Defines an ETL step that sends one HTTP PATCH request per input record. build decodes the step's
 * JSON settings into Info and returns a flow that runs each record through run, which gets a
 * client from withClient, builds the request from StandardProgress and hands the response to
 * handleResponse. buildPanel and savePanel convert the same Info to and from an editor panel, so a
 * saved panel is read back by build.
 */
package ambience.etl.rest

import cats.implicits._
import ambience.etl.Builder.Context
import ambience.etl.rest.RESTCategory._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.{DecodingFailure, Json}
import io.circe.syntax._
import io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable

/**
  * Sends a PATCH request to a REST service with the body being a field from the input document. The response
  * document from the REST service is converted into BSON and replaces the input document.
  */
object Patch extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("rest.Patch")

  type Info     = StandardInfo
  val InfoJson: Json = StandardInfoJson

  type Progress = StandardProgress

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // The step's own JSON is merged over InfoJson, so its keys override the defaults and any
    // missing keys keep their default values.
    val json = InfoJson.deepMerge(step.json)

    // A decoding failure becomes a BuildError through error(step). Success becomes the flow
    // function, with cxt and info captured for each later run.
    json.as[Info].bimap(
      err  => error(step)(err),
      info => {
        (from: Observable[ETLRecord]) =>
          run(cxt)(info)(from)
      }
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = getSecretChoices(cxt.user).map (secretChoices => {
    val json             = InfoJson.deepMerge(step.json)
    // Stored settings that fail to decode do not stop the panel from opening; it shows the
    // StandardInfo() defaults instead.
    val info: Info       = json.as[Info].toOption.getOrElse(StandardInfo())

    val urlField        = PanelItem.text("url", "URL", info.url)
    val bodyField        = PanelItem.text("bodyField", "Body Field", info.bodyField)
    val secretField      = PanelItem.select("clientCertName", "Client Certificate", Json.fromString(info.clientCertName), secretChoices)
    val includeHeadersInResponse
                         = IncludeHeaders.Select(info.includeResponseHeaders)
    val headerName       = PanelItem.text("name", "Name", "")
    val headerValue      = PanelItem.text("value", "Value", "")
    val blankHeader      = Panel(List(headerName, headerValue))
    // Each saved header is encoded as one entry, and blankHeader is the template for a new row
    // with empty name and value.
    val multiHeaderPanel = PanelItem.multi("headers", "Headers", blankHeader, info.headers.map(_.asJson))

    Panel(List(urlField, bodyField, secretField, includeHeadersInResponse, multiHeaderPanel))
  })

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Values from the panel are merged over the defaults before decoding. On failure only the
    // decoder's message is returned and the step is left unchanged.
    val json     = InfoJson.deepMerge(results)
    json.as[Info].bimap(
      { (err: DecodingFailure) => err.message },
      (info: Info) => step.copy(json = info.asJson)
    )
  }

  /**
   * mapEval evaluates one record at a time, so each request finishes before the next record starts
   * and output order matches input order.
   */
  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = from.mapEval { doc =>
    run(cxt, info)(doc)
  }

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val progress = StandardProgress(cxt, "PATCH", info, doc)

    for {
      _          <- cxt.logT(LogMessage.Info(s"Connecting to ${progress.url}"))
      ret        <- withClient(cxt, info) { httpclient =>
        for {
          request    <- progress.buildRequest
          // Wrapping execute in Task delays the call until the task runs, and an exception it
          // throws fails that record's task.
          response   <- Task(httpclient.execute(request))
          ret        <- handleResponse(progress, response)
        } yield ret
      }
    } yield ret
  }
}
