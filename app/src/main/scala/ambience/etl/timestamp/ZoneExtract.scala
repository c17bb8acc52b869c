/*
 * Lets a user configure, through a three-item form, a step that reads a timestamp field and writes
 * fields derived from it under a prefix. buildPanel and savePanel move the settings between the
 * step's JSON and the form as an Info value. build decodes that same JSON and resolves the zone
 * id, then returns a flow in which augment passes each record through ExtractLogic.
 */
package ambience.etl.timestamp

import ambience.etl.*
import ambience.etl.Builder.Context as BuilderCxt
import ambience.etl.serverui.{PanelItem, PanelBuilder}
import ambience.etl.serverui.PanelBuilder.Context as PanelCxt
import ambience.panel.Panel
import cats.implicits.*
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import java.time.ZoneId
import monix.eval.Task
import monix.reactive.Observable
import org.bson.*
import scala.util.{Failure, Success, Try}

/** For timestamps, extracts some of the items to top level fields. */
object ZoneExtract extends PanelBuilder:
  val stepType = ETLStepType("timestamp.ZoneExtract")

  /**
   * When the step JSON is absent, the defaults apply: empty field names and "Z", which ZoneId.of
   * resolves to UTC.
   */
  case class Info(
    sourceField: String = "",
    zoneId:      String = "Z",
    destPrefix:  String = "") // Z, Etc/GMT, US/Pacific

  /** Produces a form for the user to fill in. */
  override def buildPanel(cxt: PanelCxt, step: ETLStep): Task[Panel] =
    // JSON that doesn't decode falls back to the defaults, so the form still renders.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val fieldName  = PanelItem.text  ("sourceField", "From Field",      info.sourceField)
    val zoneId     = PanelItem.select("zoneId",      "Zone Id",         Json.fromString(info.zoneId), ZoneSupport.ZoneChoices)
    val destPrefix = PanelItem.text  ("destPrefix",  "To Field Prefix", info.destPrefix)

    Task(Panel(List(fieldName, zoneId, destPrefix)))

  /** Generate the step for the results. */
  override def savePanel(cxt: PanelCxt, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task:
    // A decode failure becomes its message as Left; on success only the step's json is replaced.
    results
      .as[Info]
      .bimap(
        _.message,
        info => step.copy(json = info.asJson))

  /** Adds the fields extracted from the source timestamp to each record that has one. */
  def augment(info: Info, zoneId: ZoneId)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Keys are derived once per flow rather than per record.
    val keys = ExtractLogic.keys(info.destPrefix)
    from.map: doc =>
           // Records where no BsonDateTime is found at sourceField pass through unchanged.
           doc
             .get[BsonDateTime](info.sourceField)
             .map: ts => 
                    ExtractLogic(doc, keys, ts, zoneId)
             .getOrElse(doc)

  override def build(cxt: BuilderCxt, step: ETLStep): Either[BuildError, BsonFlow] =
    val info = step.json.as[Info]

    info match
      case Left(err) => Left(error(step, err))
      case Right(info) =>
        // ZoneId.of throws on unknown or malformed ids, so a bad saved zone fails here at build
        // time and never reaches a record.
        Try(ZoneId.of(info.zoneId)) match
          case Success(zoneId) => Right(augment(info, zoneId))
          case Failure(err)    => Left(BuildError(s"Can't locate zoneId ${info.zoneId}", step, err))
