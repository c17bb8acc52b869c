/*
 * Turns each ETL record into a rendered report using an RML engine, and gives a UI panel for
 * editing the step's settings. build decodes the step JSON into Info, and run then feeds each
 * record through renderReport. renderReport looks up the owner's user and sends the record, as
 * JSON parameters, to the engine. It writes the report bytes or an error message back onto the
 * record and logs it. buildPanel offers the reports the current user can choose plus two fixed
 * mime types, and savePanel stores decoded panel results as the step JSON.
 */
package ambience
package etl
package rml

import cats.implicits._

import monix.eval.Task
import monix.reactive.Observable

import org.mongodb.scala.bson.BsonBinary
import org.mongodb.scala.bson.collection.Document

import io.circe.Json, io.circe.syntax._
import io.circe.generic.auto._

import com.alvator.arch.Elixir
import com.alvator.arch.MimeTypes.{PDF, XLSX}

import ambience.api._, ReportEngine._

import ambience.etl.serverui.{PanelBuilder, PanelItem}

import ambience.panel.Panel

object Ambience5RML extends PanelBuilder with com.alvator.arch.LoggingHelper2 {

  import Panel.{SelectChoice => SC}

  val stepType = ETLStepType("rml.Ambience5")

  def build(cxt : Builder.Context, step : ETLStep) : Either[BuildError, BsonFlow] =
    // If the JSON does not decode, error wraps the failure as a BuildError; otherwise run gets the
    // context and the Info, which yields the flow.
    step.json.as[Info].bimap(error(step, _), run(cxt))

  def buildPanel(cxt : PanelBuilder.Context, step : ETLStep) : Task[Panel] = {
    // Step JSON that fails to decode still gets a panel, filled from the empty default Info.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    getAvailableReports(cxt).map { availableReports =>
      val reportPathField = PanelItem.select(
        "reportPath", "Report Path", Json.fromString(info.reportPath), availableReports
      )
      val mimeTypeField = PanelItem.select(
        "mimeType", "MimeType", Json.fromString(info.mimeType), MimeTypes
      )
      val renderDetailPanel = Panel(
        List(PanelItem.text("name", "Name", ""), PanelItem.text("value", "Value", ""))
      )
      val multiRenderDetailPanel = PanelItem.multi(
        "renderDetails", "Render Details", renderDetailPanel,
        info.renderDetails.map(_.asJson)
      )
      Panel(List(reportPathField, mimeTypeField, multiRenderDetailPanel))
    }
  }

  def savePanel(
    cxt : PanelBuilder.Context, step : ETLStep, results : Json
  ) : Task[Either[String, ETLStep]] = Task {
    // Results that do not decode as Info return the decoder's message as Left.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def getAvailableReports(cxt : PanelBuilder.Context) : Task[List[Panel.SelectChoice]] = {
    val rmlEngine = Elixir.get[RMLEngine]

    rmlEngine.getAvailableReports(cxt.user).
      map(nm => SC(nm.value, Json.fromString(nm.value))).toListL
  }

  final case class Info(
    reportPath : String = "", mimeType : String = "",
    renderDetails : List[RenderDetail] = Nil
  )

  final case class RenderDetail(name : String = "", value : String = "")

  val MimeTypes = List(
    SC("PDF", Json.fromString(PDF.value)),
    SC("XLSX", Json.fromString(XLSX.value))
  )

  def run(cxt : Builder.Context)(info : Info)(from : Observable[ETLRecord]) : Observable[ETLRecord] =
    // mapEval renders records one at a time, in arrival order.
    from.mapEval(doc => renderReport(cxt, info)(doc))

  def renderReport(cxt : Builder.Context, info : Info)(doc : ETLRecord) : Task[ETLRecord] = {
    val rmlEngine = Elixir.get[RMLEngine]
    import com.alvator.arch.LogMessage.{Info => LogInfo}
    import com.alvator.arch.MimeType

    def taskA = Helpers.user(cxt.credentials.owner).flatMap {
      case Some(user) =>
        // A record that cannot be converted falls back to an empty JSON object.
        val params = BsonToJson(doc).getOrElse(Json.fromFields(Nil))
        // For example, name "locale" with value "en" becomes {"locale":"en"}.
        val renderDetails = Json.fromFields(
          info.renderDetails.map(rd => rd.name -> Json.fromString(rd.value))
        )
        val request = Request(
          TemplatePath(info.reportPath), MimeType(info.mimeType), params, renderDetails
        )
        rmlEngine.renderReport(user, request)
      // A missing user becomes a Left, so taskB tags the record with an error instead of failing
      // the stream.
      case None => Task.now {
        Left(Error(
          s"Can't obtain user credentials for ${cxt.credentials.owner}", Document()
        ))
      }
    }

    def taskB(x : Either[Error, Report]) = x match {
      case Right(report) =>
        val doc2 = doc.updated(
          "bytes" -> BsonBinary(report.bytes.bytes), "mimeType" -> info.mimeType
        )
        cxt.logRecord(doc2, LogInfo(s"Rendered report to ${report.bytes.length} bytes"))
      case Left(Error(msg, _)) =>
        val doc2 = doc.updated("error" -> msg)
        cxt.logRecord(doc2, com.alvator.arch.LogMessage.Error(s"RML rendering failed: $msg"))
    }

    // The start message is logged before the user lookup, and taskB sees only taskA's result.
    for { // task monad
      _ <- cxt.logT(LogInfo(s"Rendering report ${info.reportPath} as ${info.mimeType}"))
      a <- taskA
      b <- taskB(a)
    } yield b
  }
}
