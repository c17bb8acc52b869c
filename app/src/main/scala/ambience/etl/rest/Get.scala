/*
 * Builds an ETL step that sends one HTTP GET per pipeline record. Settings come from merging the
 * step's JSON over the category defaults and decoding the result as Info. build turns them into a
 * stream transform, and buildPanel and savePanel let users edit them. At run time each record gets
 * its own progress object, which builds the request and handles the response inside withClient.
 */
package ambience.etl.rest

import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.rest.RESTCategory._
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Info
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

object Get extends PanelBuilder with LoggingHelper2 {

  override val stepType = ETLStepType("rest.Get")

  type Info = RESTCategory.StandardInfo
  val InfoJson = RESTCategory.StandardInfoJson

  type Progress = RESTCategory.StandardProgress

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Defaults come first, so keys set in the step's JSON override them.
    val json = InfoJson deepMerge step.json

    json.as[Info] bimap (
      err => error(step, err),
      info => (from: Observable[ETLRecord]) =>
        run(cxt)(info)(from)
    )
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = for {
    secretChoices <- getSecretChoices(cxt.user)
  } yield {
    val json = InfoJson deepMerge step.json
    // If the stored JSON does not decode, the panel opens with a default StandardInfo instead of
    // failing.
    val info = json.as[Info].toOption getOrElse StandardInfo()
    import info._

    val urlField = PanelItem.text("url", "URL", url)
    val secretField = PanelItem.select("clientCertName", "Client Certificate", Json.fromString(clientCertName), secretChoices)
    val includeHeadersInResponse = IncludeHeaders.Select(includeResponseHeaders)

    val headerName = PanelItem.text("name", "Name", "")
    val headerValue = PanelItem.text("value", "Value", "")
    val blankHeader = Panel(List(headerName, headerValue))
    // Each saved header prefills one name/value row.
    val multiHeaderPanel = PanelItem.multi("headers", "Headers", blankHeader, info.headers.map(_.asJson))

    Panel(List(urlField, secretField, includeHeadersInResponse, multiHeaderPanel))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson deepMerge results
      // Saving the re-encoded Info normalises the stored JSON. A decode failure yields only its
      // message.
      json.as[Info] bimap (
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // mapEval handles one record at a time, so output keeps input order.
    from mapEval {
      (doc: ETLRecord) =>
        run(cxt, info)(doc)
    }
  }

  def run(cxt: Builder.Context, info: Info)
         (doc: ETLRecord): Task[ETLRecord] = {
    val progress = StandardProgress(cxt, "GET", info, doc)
    import cxt.logT
    val url = progress.url

    for {
      _ <- logT(Info(s"Connecting to $url"))
      ret <- withClient(cxt, info) { httpclient =>
        for {
          request <- progress.buildRequest
          // Wrapping execute in Task defers the call until the flow runs.
          response <- Task { httpclient execute request }
          ret <- handleResponse(progress, response)
        } yield ret
      }
    } yield ret
  }
}
