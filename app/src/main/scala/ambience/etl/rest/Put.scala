/*
 * Defines the "rest.Put" ETL step, which sends one HTTP PUT per record and configures it through
 * an editor panel. Every entry point merges the stored or submitted JSON over the default InfoJson
 * before decoding it into StandardInfo. On success, build returns the flow from run. That flow
 * takes records one at a time: for each, it builds a StandardProgress, opens a client, executes
 * the request and passes the response to handleResponse.
 */
package ambience.etl.rest

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.rest.RESTCategory.{withClient, getSecretChoices, handleResponse, IncludeHeaders, StandardInfo, StandardInfoJson, StandardProgress}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object Put extends PanelBuilder with LoggingHelper2 {
  val stepType: ETLStepType = ETLStepType("rest.Put")

  type Info = StandardInfo
  val InfoJson: Json = StandardInfoJson
  type Progress = StandardProgress

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Keys in the step JSON override the defaults, so a step that omits a field still decodes with
    // the default value.
    val json = InfoJson.deepMerge(step.json)
    json.as[StandardInfo].bimap(
      error(step, _),
      run(cxt))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    getSecretChoices(cxt.user).map { secretChoices =>
      val json = InfoJson.deepMerge(step.json)
      // If decoding fails, the panel is filled from an empty StandardInfo rather than failing to
      // render.
      val info: Info = json.as[StandardInfo].toOption.getOrElse(StandardInfo())

      val urlField = PanelItem.text("url", "URL", info.url)
      val bodyField = PanelItem.text("bodyField", "Body Field", info.bodyField)
      val secretField = PanelItem.select("clientCertName", "Client Certificate", Json.fromString(info.clientCertName), secretChoices)
      val includeHeadersInResponse = IncludeHeaders.Select(info.includeResponseHeaders)

      val headerName = PanelItem.text("name", "Name", "")
      val headerValue = PanelItem.text("value", "Value", "")
      val blankHeader = Panel(List(headerName, headerValue))
      // Each saved header becomes one row, and blankHeader is the template for rows the user adds.
      val multiHeaderPanel = PanelItem.multi("headers", "Headers", blankHeader, info.headers.map(_.asJson))

      Panel(List(urlField, bodyField, secretField, includeHeadersInResponse, multiHeaderPanel))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // Only fields known to StandardInfo survive re-encoding, so the saved step JSON drops any
      // other submitted keys.
      json.as[StandardInfo].bimap(
        _.message,
        info => step.copy(json = info.asJson))
    }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
  {
    // mapEval waits for each record's request to finish before starting the next, so output order
    // matches input order.
    from.mapEval { doc =>
      run(cxt, info)(doc)
    }
  }

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val progress = StandardProgress(cxt, "PUT", info, doc)
    for {
      _          <- cxt.logT(LogMessage.Info(s"Connecting to ${progress.url}"))
      // A new client is built for every record and closed once that record has been handled.
      ret        <- withClient(cxt, info) { httpclient =>
        for {
          request    <- progress.buildRequest
          // Wrapping the call in Task defers the request until it runs and turns a thrown
          // exception into a failed task.
          response   <- Task(httpclient.execute(request))
          ret        <- handleResponse(progress, response)
        } yield ret
      }
    } yield ret
  }

}
