/*
 * Builds an ETL step that sends a form request for each incoming record through FormRunHelper,
 * using a request builder supplied by a subclass. Settings come from the step's JSON merged over
 * the defaults and decoded to Info. The same merge feeds the editing panel and the save path. Info
 * chooses the HTTP client according to whether a certificate name is set.
 */
package ambience.etl.src

import ambience.etl.rest.RESTCategory.{HttpClientBuilder, IncludeHeaders}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep}
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem._
import ambience.module.UserDB.User
import ambience.panel.Panel
import cats.implicits._
import ambience.etl.rest.RESTCategory
import com.alvator.arch.LoggingMixin
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.impl.client.CloseableHttpClient

abstract class AbstractFormReader extends PanelBuilder { self: LoggingMixin =>
  import AbstractFormReader._

  // Default settings, merged under the step's JSON so missing fields get their defaults
  val InfoJson = Info().asJson

  /**
   * Called once per record in run, so each request starts from a fresh builder.
   */
  def createRequestBuilder(): RequestBuilder

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // A decoding failure becomes a BuildError; on success the flow is run partially applied,
    // waiting for the source Observable.
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    RESTCategory.getSecretChoices(cxt.user).map { secretChoices =>
      val json = InfoJson.deepMerge(step.json)
      // Undecodable JSON falls back to an all-default Info, so the panel still renders.
      val info = json.as[Info].toOption getOrElse Info()

      val urlField = text("url", "URL", info.url)

      val secretField = select("clientCertName", "Client Certificate", Json.fromString(info.clientCertName), secretChoices)

      val includeHeadersInResponse = IncludeHeaders.Select(info.includeResponseHeaders)

      // Row fields are named name and value to match ParameterInfo, so saved rows decode back into
      // it.
      val headerName  = text("name", "Name", "")
      val headerValue = text("value", "Value", "")
      val blankHeader = Panel(List(headerName, headerValue))

      val paramName  = text("name", "Name", "")
      val paramValue = text("value", "Value", "")
      val blankParam = Panel(List(paramName, paramValue))

      val multiHeaderPanel = multi(
        "headers", "Headers", blankHeader, info.headers.map(h => h.asJson)
      )

      val multiParamPanel = multi(
        "parameters", "Parameters", blankParam, info.parameters.map(p => p.asJson)
      )

      Panel(List(urlField, secretField, includeHeadersInResponse, multiHeaderPanel, multiParamPanel))
    }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // Stores re-encoded Info rather than the raw results, so saved JSON keeps only Info's fields
      // with defaults filled in.
      json.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time in order, giving one output record per input.
    from.mapEval { doc =>
      new FormRunHelper(cxt, info, doc, createRequestBuilder()).run()
    }
}

object AbstractFormReader {

  final case class Info(
    url: String = "",
    clientCertName: String = "",
    headers: List[ParameterInfo] = Nil,
    parameters: List[ParameterInfo] = Nil,
    includeResponseHeaders: String = IncludeHeaders.None
  ) extends HttpClientBuilder {

    override def buildClient(user: User): Task[CloseableHttpClient] = {
      // An empty name keeps the inherited client; otherwise a client is built for the named
      // certificate.
      if (clientCertName.isEmpty) {
        super.buildClient(user)
      }
      else {
        RESTCategory.buildClient(user, clientCertName)
      }
    }
  }

  final case class ParameterInfo(name: String = "", value: String = "")
}
