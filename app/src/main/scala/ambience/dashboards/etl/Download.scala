/*
 * Defines an ETL step that downloads dashboard documents into the record stream, plus the panel
 * that edits its single setting, a name regex. The panel pair decodes and re-encodes that setting
 * as `Info` in the step's JSON. `build` decodes the same JSON and hands it to `run`. `run` queries
 * the dashboards collection for documents the user may access, sorted by name and filtered by
 * `keepDoc`.
 */
package ambience.dashboards.etl

import ambience.bson.BsonETL._
import ambience.dashboards.Collections
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.codex.{DocumentManager, URFilter}

import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFindOptions.Ascending
import com.alvator.codex.{CodexDB, CodexFilter, CodexFindOptions}
import io.circe.generic.auto._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.bson.BsonBinary
import scala.util.matching.Regex

object Download extends PanelBuilder with LoggingHelper2 {
  import CodexFilter.{Regex => _, _}

  /**
   * The empty default is what `buildPanel` shows when the step JSON does not decode.
   */
  final case class Info(dashboardsRegex: String = "")

  val stepType: ETLStepType = ETLStepType("dashboards.Download")
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]
  lazy val uniqueKey: String = "name"

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val dashboardsName = PanelItem.text("dashboardsRegex", "Dashboards Name", info.dashboardsRegex)
    Task(Panel(List(dashboardsName)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decode failure becomes `Left` with the circe message, and the step is left unsaved.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      err => error(step, err),
      info => run(cxt)(info)
    )

  // Attaches every accessible dashboard whose name matches the regex, as JSON bytes, to each incoming record.
  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if (cxt.user.privileges contains "mod-dashboards") {
      val regex = new Regex(info.dashboardsRegex)
      val accessFilter = URFilter.accessFilter(cxt.user)
      val sort = Some(Ascending(uniqueKey))
      val options = CodexFindOptions(sorts = sort)

      // Nested flatMaps yield one output per pair of incoming record and matching dashboard. Two
      // matches turn each input into two outputs, and zero matches drop it.
      for {
        cltn <- Observable.fromTask(Collections.dashboardsT)
        doc  <- from
        record <- cltn
          .findO(And(accessFilter, DocumentManager.exists(uniqueKey)), options)
          .filter(keepDoc(regex))
      } yield doc.updated("bytes" -> BsonBinary(record.toJson.getBytes("UTF-8")))
    }
    else
      // Without the privilege, the error is logged, `from` is never subscribed, and no records are
      // emitted.
      Observable.fromTask(cxt.logT(LogMessage.Error("User does not have mod-dashboards privileges"))).ignoreElements

  def keepDoc(regex: Regex)(doc: ETLRecord): Boolean =
    get(doc, uniqueKey) match {
      // `matches` needs the whole name to match. "sales" passes "sal.*" but not "al". A non-string
      // name is dropped.
      case Some(v: BsonString) => regex.matches(v.getValue)
      case _ => false
    }

}
