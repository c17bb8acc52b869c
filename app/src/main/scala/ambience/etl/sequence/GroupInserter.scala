/*
 * Reads a group step's settings (a group field name and a JSON template) from the step's JSON,
 * builds the settings form and saves edits back into the step, and leaves the record-stream
 * transformation to subclasses through run. The companion turns a template into records, where
 * each JSON object yields one record whose values are derived from a base record.
 */
package ambience
package etl
package sequence

import cats._, implicits._
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.panel.Panel
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import io.circe._, io.circe.syntax._
import io.circe.generic.auto._
import com.alvator.arch.LoggingMixin
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson._

abstract class GroupInserter extends PanelBuilder {
  this: LoggingMixin =>

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode failure becomes a BuildError; success partially applies run, leaving a function
    // that waits for the input stream.
    step.json.as[GroupInserter.Info].bimap(err => error(step, err), info => run(cxt)(info))

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._
    // Settings that are missing or fail to decode fall back to an empty group name and an empty
    // JSON object, so the form still opens.
    val info = step.json.as[GroupInserter.Info].toOption.getOrElse(GroupInserter.Info())

    val groupName = text("group", "Group Field", info.group)
    val jsonField = jsonEditor("json", "JSON", info.json, 20)

    Task(Panel(List(groupName, jsonField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      results.as[GroupInserter.Info].bimap(err => err.message, info => step.copy(json = info.asJson))
    }

  def run(cxt: Context)(info: GroupInserter.Info)(from: Observable[ETLRecord]): Observable[ETLRecord]
}

object GroupInserter {
  final case class Info(group: String = "", json: Json = EmptyJsonObject)

  // Only JSON objects, directly or as array elements, produce records; other values yield none.
  class GroupFolder(base: ETLRecord) extends Json.Folder[List[ETLRecord]] {
    override def onNull: List[ETLRecord]                   = Nil
    override def onBoolean(value: Boolean): List[ETLRecord] = Nil
    override def onNumber(value: JsonNumber): List[ETLRecord] = Nil
    override def onString(value: String): List[ETLRecord] = Nil

    override def onArray(value: Vector[Json]): List[ETLRecord]   =
      // Non-object elements are dropped, so [{"a":1}, 2] yields one record.
      value.flatMap(_.asObject).map(build).toList

    override def onObject(value: JsonObject): List[ETLRecord] = List(build(value))

    def build(json: JsonObject): ETLRecord = {
      val baseDoc = base.toBsonDocument
      // Each template value is derived against the base record's BSON document.
      val items = json.toList.map { case (k, v) => k -> JsonRestructure.derive(baseDoc, v) }
      ETLRecord(items)
    }
  }

  def buildBson(json: Json, doc: ETLRecord): List[ETLRecord] =
    json.foldWith(new GroupFolder(doc))

  def extract(groupField: String, doc: ETLRecord): Option[BsonValue] =
    BsonETL.get(doc, groupField)
}
