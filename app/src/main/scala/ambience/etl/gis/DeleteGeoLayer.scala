/*
 * Defines an ETL step that deletes GeoLayer records selected by name, optionally narrowed to one
 * category, and lets the step's settings be edited in a panel. The step's JSON decodes into Info,
 * which build turns into a one-shot flow that runs the deletion and logs its outcome. buildPanel
 * shows the saved Info as editable fields, and savePanel decodes the submitted fields back into
 * the step's JSON.
 */
package ambience.etl.gis

import ambience.etl.serverui.PanelBuilder
import ambience.etl.{ETLStep, ETLStepType, OnceAction, serverui}
import ambience.panel.Panel
import cats.implicits._
import ambience.etl
import com.alvator.arch
import com.alvator.codex
import com.alvator.codex.CodexFilter.{And, Eq, In}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

object DeleteGeoLayer extends PanelBuilder {
  val stepType = ETLStepType("gis.DeleteGeoLayer")

  final case class Info(
      category: String = "",
      names: List[String] = Nil
  )

  /**
   * Resolved on first use, so the database lookup happens when a step first runs rather than when
   * the object loads.
   */
  lazy val codexDB: codex.CodexDB             = arch.Elixir.get[codex.CodexDB]
  lazy val cltnT  : Task[codex.CodexCollection] = codexDB.getCodexCollection("GeoLayer")

  def build(cxt: etl.Builder.Context, step: ETLStep): Either[etl.BuildError, etl.BsonFlow] =
    // A decode failure becomes a BuildError through error(step); a successful decode becomes the
    // deletion flow.
    step.json.as[Info].bimap(error(step), run(cxt))

  def run(cxt: etl.Builder.Context)(info: Info): etl.BsonFlow = OnceAction(cxt, doDeleteAll(cxt, info))

  def doDeleteAll(cxt: etl.Builder.Context, info: Info): Task[Unit] = {
    val names = info.names.map(_.trim)
    val filters = buildFilters(info.category, info.names.map(_.trim))
    for {
      _ <- cxt.logT(arch.LogMessage.Info("Deleting Geolayers: " + names.mkString(",")))
      _ <- for {
        collection <- cltnT
        // Only the delete and its completion log are recovered, so a delete failure is logged
        // rather than failing the task.
        _ <- collection.deleteManyT(filters)
          .flatMap(reply => cxt.logT(arch.LogMessage.Info("Deleting Geolayers: " + names.mkString(",") +
            " complete (" + reply.getDeletedCount + " records removed)")))
          .recoverWith {
            case ex: Throwable => cxt.logT(arch.LogMessage.ErrorEx(
              "Error deleting Geolayers:" + names.mkString(",") + ": " + ex, ex))
          }
      } yield ()
    } yield ()
  }

  def buildFilters(category: String, names: List[String]): codex.CodexFilter = {
    val namesFilter = In("name", names.map(name => BsonString(name)).toSet)
    // A blank category leaves only the name filter; " roads " instead adds Eq("category",
    // "roads").
    if (category.trim.isEmpty) namesFilter
    else And(namesFilter, Eq("category", new BsonString(category.trim)))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import serverui.PanelItem._

    // Undecodable JSON falls back to an empty Info, so the panel still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val catField   = text    ("category", "Category", info.category)
    val namesField = textList("names", "Names", info.names)
    Task(Panel(List(catField, namesField)))
  }

  def savePanel(
      cxt    : PanelBuilder.Context,
      step   : ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] = Task {
    // A decode failure returns its message as Left; on success the step's JSON is replaced by the
    // re-encoded Info.
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }
}
