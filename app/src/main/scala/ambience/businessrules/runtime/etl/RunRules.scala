/*
 * Adds a business-rules step to an ETL pipeline. Its settings panel offers the user's rule sets in
 * a select field, and saving the panel stores the chosen id in the step's JSON. At run time that
 * rule set is fetched and decoded once, and each incoming record then goes through the rules
 * engine. A missing id or undecodable rules produces an empty output stream.
 */
package ambience
package businessrules
package runtime
package etl

import cats.implicits._

import io.circe.Json
import io.circe.generic.auto._

import monix.eval.Task
import monix.reactive._

import com.alvator.arch.{LogMessage, LoggingHelper2}

import model._

import ambience.etl.{ETLStep, ETLStepType, BuildError, BsonFlow, ETLRecord}
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => PBContext}
import panel.Panel

import io.circe.syntax._

import management.BRManager

object RunRules extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("business-rules.RunRules")

  final case class Info(rules: String = "")

  override def buildPanel(cxt: PBContext, step: ETLStep): Task[Panel] = {
    // Missing or unreadable step JSON falls back to an empty rules id, so the panel still opens.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    BusinessRulesCategory.loadBusinessRules(cxt.user).map(rules => {
      val rulesField = PanelItem.select(
        "rules",
        "Rules",
        Json.fromString(info.rules),
        rules.map(asChoice))
      Panel(List(rulesField))
    })
  }

  def asChoice(idName: BusinessRulesCategory.IdName): Panel.SelectChoice = {
    Panel.SelectChoice(
      idName.name,
      Json.fromString(idName.id))
  }

  def savePanel(cxt: PBContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // A decode failure becomes Left with circe's message; otherwise the step JSON is replaced by
      // the re-encoded Info.
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson))
    }
  }

  /**
   * The source is subscribed only after the rules load, and records are processed one at a time in
   * source order.
   */
  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = for {
    json <- obs(BRManager.get(cxt.user, info.rules))
    br <- buildBusinessRules(cxt, json)
    doc <- from
    out <- Observable.fromTask(run(cxt, br, doc))
  } yield out

  def run(cxt: Context, br: BusinessRules, doc: ETLRecord): Task[ETLRecord] =
    RuntimeEngine.run(cxt.user, br, cxt.logger, cxt.position, doc)

  def obs[X](opt: Task[Option[X]]): Observable[X] =
    // None becomes an empty stream, which ends the step without reading any records.
    Observable.fromTask(opt).flatMap(opt => Observable.fromIterable(opt))

  def buildBusinessRules(cxt: Context, json: Json): Observable[BusinessRules] =
    json.as[BusinessRules] match {
      case Right(value) =>
        Observable.now(value)

      case Left(value) =>
        log.error(s"Can't read business rules: $value")

        for {
          _ <- Observable.now(())
          // The error also goes to the step's own log before the empty stream ends processing.
          _ <- Observable.fromTask(cxt.logT(LogMessage.Error(s"Can't read business rules: $value")))
          doc <- Observable.empty[BusinessRules]
        } yield doc
    }

  // ETLStep builder

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Bad step JSON becomes a BuildError; otherwise the partially applied run is the flow.
    step.json.as[Info].bimap(
      error(step, _),
      run(cxt, _))
  }
}
