/*
 * Builds an ETL step that writes the day difference between two timestamp fields into a
 * destination field, measured in a chosen time zone. The editing panel shows the step's Info
 * settings as form fields, and saving decodes the submitted JSON back into the step. When the step
 * is built, it decodes the same Info, parses the zone, and returns augment, partially applied, as
 * the record flow.
 */
package ambience.etl.timestamp

import java.time.ZoneId

import scala.util.Failure
import scala.util.Success
import scala.util.Try

import org.bson.BsonDateTime
import org.mongodb.scala.bson.BsonInt32

import monix.eval.Task
import monix.reactive.Observable

import cats.implicits._

import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._

import ambience.bson.BsonETL._
import ambience.etl.ETLImplicits._
import ambience.etl._
import ambience.etl.serverui._
import ambience.etl.timestamp.DiffLogic._
import ambience.etl.timestamp.ZoneSupport._
import ambience.panel.Panel


object ZoneDiffDays extends PanelBuilder {
  val stepType = ETLStepType("timestamp.ZoneDiffDays")

  case class Info(
    lhsField: String = "",
    rhsField: String = "",
    zoneId:   String = "Z",
    destField: String = ""
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable step JSON falls back to the default Info, so the panel still renders, with empty
    // fields and zone "Z".
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val lhsName   = PanelItem.text("lhsField", "Left Field",   info.lhsField)
    val rhsName   = PanelItem.text("rhsField", "Right Field",  info.rhsField)
    val zoneId    = PanelItem.select("zoneId", "Zone Id",   Json.fromString(info.zoneId), ZoneChoices)
    val destination = PanelItem.text("destField", "(Left-Right) To Field", info.destField)

    Task(Panel(List(lhsName, rhsName, zoneId, destination)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {

    // A decode failure becomes a Left holding the decoder's message; on success the step's JSON is
    // replaced by the re-encoded Info.
    results
      .as[Info]
      .bimap(
        err  => err.message,
        info => step.copy(json = info.asJson)
      )
  }

  // Records lacking either timestamp pass through unchanged.
  def augment(info: Info, zoneId: ZoneId)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // An empty destination leaves nowhere to write, so the stream passes through untouched.
    if (info.destField.isEmpty) from else {
      from.map(doc => {

        val optDoc = for {
          lhs <- doc.get[BsonDateTime](info.lhsField).map(_.getValue)
          rhs <- doc.get[BsonDateTime](info.rhsField).map(_.getValue)
        } yield {
          // Both values are epoch milliseconds; the day count is stored as a 32-bit integer.
          doc.put(info.destField, BsonInt32(diffDays(lhs, rhs, zoneId)))
        }
        optDoc.getOrElse(doc)
      })
    }
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    step.json.as[Info] match {
      case Left(err) =>
        Left(error(step, err))

      case Right(info) =>
        // ZoneId.of throws on unknown or malformed IDs ("Z" parses as UTC), so a bad zone fails
        // the build instead of each record.
        Try(ZoneId.of(info.zoneId)) match {
          case Success(zoneId) => Right(augment(info, zoneId))
          case Failure(err) => Left(BuildError(s"Can't locate zoneId ${info.zoneId}", step, err))
        }
    }
  }
}
