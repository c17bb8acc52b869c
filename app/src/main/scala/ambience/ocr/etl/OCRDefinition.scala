/*
 * Turns a JSON config edited in a server panel into an ETL step that writes an elxPublic document
 * into the first incoming record. buildPanel and savePanel pass the config through Info, and build
 * decodes it once and hands it to run. run merges the document from buildElxPublic into the
 * record's elxPublic field, or makes a record holding only that field. buildElxPublic first fills
 * top-level defaults with prepareJson, then runs prepareGroup for each key not starting with elx.
 */
package ambience.ocr.etl

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.ocr.etl.JsonLenses.{Id, OCRFieldsArrLens}
import ambience.panel.Panel
import com.alvator.arch.LogMessage.Warn
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor.{Action, Add, Default, JsonPath}
import com.alvator.mongodb.BsonUtils
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonDocument

object OCRDefinition extends PanelBuilder with LoggingHelper2 {

  val stepType = ETLStepType("ocr.OCRDefinition")

  final case class Info(
    json: Json = EmptyJsonObject
  )

  // ===== PanelBuilder

  override def explain(step: ETLStep): Task[Option[String]] = Task.now(None)

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the step's JSON doesn't decode, the panel still opens and shows the default empty object.
    val info = step.json.as[Info] getOrElse Info()

    val jsonField = PanelItem.jsonEditor("json", "JSON", info.json, height = 20)
    Task(Panel(List(jsonField)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure comes back as Left with the circe message, and the step is left unchanged.
    results.as[Info].left.map(_.message).map { info =>
      step.copy(json = info.asJson)
    }
  }

  // ===== Builder

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info]
      .left.map(err => error(step, err))
      .map { info =>
        (from: Observable[ETLRecord]) => run(cxt, info)(from)
      }
  }

  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // take(1) drops every record after the first, so the flow emits at most one record.
    from.take(1).map {
      doc =>
        doc.get[BsonDocument]("elxPublic") match {
          case Some(d) => doc.updated("elxPublic", BsonETL.deepMerge(ETLRecord(buildElxPublic(cxt, info)), ETLRecord(d)))
          case None    => ETLRecord("elxPublic" -> buildElxPublic(cxt, info))
        }
    }
  }

  def buildElxPublic(cxt: Context, info: Info): ETLRecord = {
    if (info.json.isObject) {
      val json = prepareJson(info.json)
      // Groups are defined as top-level objects whose name do not start with elx
      // e.g. { "elx":..., "elxPublic"..., "myGroup":..., ... }
      val groups = info.json.asObject.map(_.keys.toList.filterNot(_.startsWith("elx"))) getOrElse Nil
      val json2 = groups.foldLeft(json)((j, g) => prepareGroup(g, j))

      BsonUtils.fromJson(json2.noSpaces)
    }
    else {
      import monix.execution.Scheduler.Implicits.global
      // The warning is started without being awaited, and the empty record is returned at once.
      cxt.logT(Warn("OCRDefinition not a JSON Object")).runAsyncAndForget
      ETLRecord.empty
    }
  }

  def prepareJson(json: Json): Json = {
    val attachmentsDefault = Default(None, "attachments", Json.fromValues(Nil))
    val resultHistoryDefault = Default(None, "resultHistory", Json.fromValues(Nil))

    com.alvator.coredata.JsonProcessor.run(List(attachmentsDefault, resultHistoryDefault), json)
  }

  def prepareGroup(group: String, json: Json): Json = {

    // For a group g, both defaults target the path g.ocr.
    val scriptingDefault = Default(Some(JsonPath(s"${group}.ocr")), "scripting", Json.obj())
    val uploadsDefault = Default(Some(JsonPath(s"${group}.ocr")), "uploads", Json.fromValues(Nil))
    // Ids come only from field entries that have one. For group g with ids a and b, this builds
    // actions that add a and b under path g, each set to an empty string.
    val fieldIds: Vector[String] = OCRFieldsArrLens(group).getOption(json).getOrElse(Vector.empty).flatMap(json => Id.getOption(json))
    val as: Vector[Action] = fieldIds.map(f => Add(Some(JsonPath(group)), f, Json.fromString("")))
    val actions: List[Action] = List(scriptingDefault, uploadsDefault) ++ as

    com.alvator.coredata.JsonProcessor.run(actions, json)
  }
}
