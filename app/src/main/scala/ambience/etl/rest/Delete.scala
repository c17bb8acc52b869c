/*
 * Defines an ETL step that sends an HTTP DELETE for each incoming record, along with the editor
 * panel used to configure it. The build, buildPanel and savePanel methods each merge the step's
 * JSON over the standard defaults and decode the result into StandardInfo. The flow from build
 * passes records one at a time to run. That method logs the target URL, builds the request through
 * the standard progress helper, executes it and turns the response into an output record.
 */
package ambience.etl.rest

import ambience.etl.rest.RESTCategory.IncludeHeaders
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.Info
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.rest.RESTCategory.{StandardInfo, StandardInfoJson, StandardProgress, handleResponse, withClient}

object Delete extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("rest.Delete")

  type Info = StandardInfo
  val InfoJson: Json = StandardInfoJson

  type Progress = StandardProgress

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step JSON is merged over the defaults, so any key the step leaves out takes its value from
    // StandardInfoJson.
    val json = InfoJson.deepMerge(step.json)
    json
      .as[StandardInfo]
      .bimap(
        error(step),
        info => from => run(cxt)(info)(from)
      )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    RESTCategory.getSecretChoices(cxt.user).map { secretChoices =>
      val json = InfoJson.deepMerge(step.json)

      // An undecodable configuration still opens the panel, filled from a default StandardInfo
      // rather than failing.
      val info = json.as[StandardInfo].toOption.getOrElse(StandardInfo())

      val urlField = PanelItem.text("url", "URL", info.url)

      val secretField = PanelItem.select(
        "clientCertName",
        "Client Certificate",
        Json.fromString(info.clientCertName),
        secretChoices
      )

      val includeHeadersInResponse = IncludeHeaders.Select(info.includeResponseHeaders)

      val headerName       = PanelItem.text("name", "Name", "")
      val headerValue      = PanelItem.text("value", "Value", "")
      // This empty name/value template is what the multi item uses for each newly added header
      // row.
      val blankHeader      = Panel(List(headerName, headerValue))
      val multiHeaderPanel = PanelItem.multi("headers", "Headers", blankHeader, info.headers.map(_.asJson))
      Panel(List(urlField, secretField, includeHeadersInResponse, multiHeaderPanel))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure is returned as the circe error message, and the saved step holds the
      // re-encoded decoded info rather than the raw panel results.
      val json = InfoJson.deepMerge(results)
      json
        .as[StandardInfo]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records in order and waits for each request to finish before starting the
    // next one.
    from.mapEval(run(cxt, info))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val progress = StandardProgress(cxt, "DELETE", info, doc)
    for {
      _ <- cxt.logT(Info(s"Connecting to ${progress.url}"))
      // A new client is built for every record and closed once that record has been handled.
      ret <- withClient(cxt, info) { httpclient =>
        for {
          request <- progress.buildRequest
          response <- Task(httpclient.execute(request))
          ret <- handleResponse(progress, response)
        } yield ret
      }
    } yield ret
  }
}
