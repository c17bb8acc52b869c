/*
 * Builds an ETL step that replaces or merges each upstream BSON record with a fixed JSON value
 * from the step's settings. build decodes those settings into Info, and run picks one of ten
 * stream transforms by merge mode and by whether the JSON is an array. The panel methods
 * round-trip the same Info, keyed by its field names.
 */
package ambience.etl.json

import ambience.bson.BsonETL.deepMerge
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

object JsonRecord extends PanelBuilder {
  /**
   * run matches on these exact strings, so any other merge value throws a MatchError when build
   * calls run.
   */
  val MergeNone = "none"
  val MergeOverride = "override"
  val MergeBase = "base"
  val DeepMergeOverride = "deep-override"
  val DeepMergeBase = "deep-base"

  val MergeChoices = List(
    Panel.SelectChoice("Keep only this", Json.fromString(MergeNone)),
    Panel.SelectChoice("This overrides upstream", Json.fromString(MergeOverride)),
    Panel.SelectChoice("This deep overrides upstream", Json.fromString(DeepMergeOverride)),
    Panel.SelectChoice("Upstream overrides this", Json.fromString(MergeBase)),
    Panel.SelectChoice("Upstream deep overrides this", Json.fromString(DeepMergeBase)))

  final case class Info(merge: String = MergeNone, json: Json = EmptyJsonObject)

  override val stepType = ETLStepType("json.Record")

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError for this step.
    step.json.as[Info].bimap(err => error(step)(err), info => run(info))
  }

  def run(info: Info): BsonFlow = {
    if (info.json.isArray) {
      // Every upstream record yields one output record per array element
      val vector = info.json.asArray.getOrElse(Vector.empty).map(obj => ETLRecord(obj.noSpaces))
      info.merge match {
        case MergeNone =>
          (from: Observable[Document]) => from.flatMap(_ => Observable.fromIterator(Task(vector.iterator)))
        case MergeOverride =>
          (from: Observable[Document]) => from.flatMap(doc => Observable.fromIterator(Task(
            vector.map(obj => doc ++ obj).iterator)))
        case MergeBase =>
          (from: Observable[Document]) => from.flatMap(doc => Observable.fromIterator(Task(
            vector.map(obj => obj ++ doc).iterator)))
        case DeepMergeOverride =>
          (from: Observable[Document]) => from.flatMap(doc => Observable.fromIterator(Task(
            vector.map(obj => deepMerge(doc, obj)).iterator)))
        case DeepMergeBase =>
          (from: Observable[Document]) => from.flatMap(doc => Observable.fromIterator(Task(
            vector.map(obj => deepMerge(obj, doc)).iterator)))
      }
    } else {
      info.merge match {
        case MergeNone =>
          (from: Observable[Document]) => from.map(_ => ETLRecord(info.json.noSpaces))
        case MergeOverride =>
          (from: Observable[Document]) => from.map(doc => doc ++ ETLRecord(info.json.noSpaces))
        case MergeBase =>
          (from: Observable[Document]) => from.map(doc => ETLRecord(info.json.noSpaces) ++ doc)
        case DeepMergeOverride =>
          (from: Observable[Document]) => from.map(doc => deepMerge(doc, ETLRecord(info.json.noSpaces)))
        case DeepMergeBase =>
          (from: Observable[Document]) => from.map(doc => deepMerge(ETLRecord(info.json.noSpaces), doc))
      }
    }
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable settings still open the panel, showing defaults.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val mergeField = PanelItem.select("merge", "Merge Order", Json.fromString(info.merge), MergeChoices)
    val jsonField = PanelItem.jsonEditor("json", "JSON", info.json, 20)
    Task(Panel(List(mergeField, jsonField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    // Decode errors return their message; otherwise the re-encoded Info replaces the step's
    // settings.
    Task(results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson)))
  }

}
