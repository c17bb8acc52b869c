/*
 * Configures and runs an ETL step that stores, in each record, the day difference between two
 * date-time fields, computed with the clock's zone. The panel methods read and write the step's
 * JSON as Info, and build decodes the same Info into augment's flow.
 */
package ambience.etl.timestamp

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Clock, Elixir}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDateTime, BsonInt32}

/**
 * ETL step which computes a day difference between two timestamps, using the local time zone.
 */
object LocalDiffDays extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("timestamp.LocalDiffDays")

  case class Info(lhsField:  String = "",
                  rhsField:  String = "",
                  destField: String = "")

  override def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // JSON that fails to decode falls back to an all-empty Info, so the panel still opens.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val lhsName     = PanelItem.text("lhsField",  "Left Field", info.lhsField)
    val rhsName     = PanelItem.text("rhsField",  "Right Field", info.rhsField)
    val destination = PanelItem.text("destField", "(Left-Right) To Field", info.destField)
    Task {
      Panel(List(lhsName, rhsName, destination))
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure gives Left with the circe message, and the step is not changed.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  def augment(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // With no destination field, every record passes through untouched.
    if (info.destField.isEmpty) {
      from
    } else {
      // The zone is read once per augment call, not once per record.
      val zoneId = Elixir.get[Clock].zoneId

      for (doc <- from) yield {
        val optDoc = for {
          lhs <- doc.get[BsonDateTime](info.lhsField).map(_.getValue)
          rhs <- doc.get[BsonDateTime](info.rhsField).map(_.getValue)
        } yield BsonETL.put(doc, info.destField, BsonInt32(DiffLogic.diffDays(lhs, rhs, zoneId)))

        // If either lookup yields nothing, the record is emitted as it was.
        optDoc getOrElse doc
      }
    }
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Decode failures become a BuildError through error.
    step.json.as[Info].bimap(err => error(step, err), info => augment(info))
  }

}
