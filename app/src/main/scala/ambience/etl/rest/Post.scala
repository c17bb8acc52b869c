/*
 * Defines the "rest.Post" ETL step, which sends an HTTP POST for each record and emits what the
 * response handler returns. The step's JSON settings are merged over defaults and decoded to
 * StandardInfo. build turns them into a stream flow, while buildPanel and savePanel let a user
 * edit them through a form. Each record goes through run, which logs, opens a client, builds the
 * request, executes it and handles the response.
 */
package ambience.etl.rest

import ambience.etl.Builder.Context
import ambience.etl.rest.RESTCategory._
import ambience.etl._
import ambience.etl.rest.RESTCategory.IncludeHeaders
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Info
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object Post extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("rest.Post")
  type Info = StandardInfo
  val InfoJson: Json = StandardInfoJson
  type Progress = StandardProgress

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Fields set in step.json override the defaults, so a step holding only a url still decodes
    // with every other field from StandardInfoJson.
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a Left BuildError for this step; success yields the flow function.
    json.as[Info].bimap(
      err => error(step, err),
      info =>
        (from: Observable[ETLRecord]) =>
          run(cxt)(info)(from)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    for {
      secretChoices <- getSecretChoices(cxt.user)
    } yield {
      val json = InfoJson.deepMerge(step.json)
      // Undecodable settings fall back to StandardInfo() so the form still opens.
      val info = json.as[Info].toOption.getOrElse(StandardInfo())
      val url = PanelItem.text("url", "URL", info.url)
      val body = PanelItem.text("bodyField", "Body Field", info.bodyField)
      val clientCert = PanelItem.select("clientCertName", "Client Certificate",
        Json.fromString(info.clientCertName), secretChoices)
      val includeResponseHeaders = IncludeHeaders.Select(info.includeResponseHeaders)
      val headerName = PanelItem.text("name", "Name", "")
      val headerValue = PanelItem.text("value", "Value", "")
      // Empty name/value row used as the template for each header entry added in the form.
      val blankHeader = Panel(List(headerName, headerValue))
      val headers = PanelItem.multi("headers", "Headers", blankHeader, info.headers.map(_.asJson))
      Panel(List(url, body, clientCert, includeResponseHeaders, headers))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // Saving merges over the defaults as build does and replaces the step's JSON with the
      // re-encoded settings.
      val json = InfoJson.deepMerge(results)
      json.as[Info].bimap(
        err => err.message,
        info => {
          val stepJson = info.asJson
          step.copy(json = stepJson)
        })
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval finishes each record's request before starting the next, so output keeps input
    // order.
    from.mapEval(doc => run(cxt, info)(doc))

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    // Carries the step's URL and builds the request for this record.
    val progress = StandardProgress(cxt, "POST", info, doc)
    for {
      _            <- cxt.logT(Info(s"Connecting to ${progress.url}"))
      // A client is built again for every record, and closed once that record has been handled.
      ret          <- withClient(cxt, info) { httpclient =>
        for {
          request      <- progress.buildRequest
          response     <- Task(httpclient.execute(request))
          ret          <- handleResponse(progress, response)
        } yield ret
      }

    } yield ret
  }
}
