/*
 * Lets an ETL step be configured through a panel and then run over a stream of records. buildPanel
 * and build decode the step's JSON into Info, and savePanel writes the edited Info back into the
 * step. build wraps augment as the BsonFlow, which maps each record on its own with no state
 * shared between records.
 */
package ambience
package etl
package timestamp

import ambience.bson._
import ambience.panel.Panel
import cats.implicits._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval._
import monix.reactive._
import org.mongodb.scala.bson._

/** Chooses the earlier or later of two date fields and places the result in a new field.
  * If any or all source fields are non-existent, no new values are provided. */
object EarlierLater extends serverui.PanelBuilder {
  val stepType = ETLStepType("timestamp.EarlierLater")

  val Earlier = "Earlier"
  val Later = "Later"

  val ops = Array(Earlier, Later)
  val selectChoices = ops.toList.map(k => Panel.SelectChoice(k, Json.fromString(k)))

  case class Info(
    field1: String = "",
    field2: String = "",
    op: String = Earlier,
    destField: String = "")

  override def buildPanel(cxt: serverui.PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // If the stored configuration cannot be decoded, the panel opens with empty fields and Earlier
    // selected instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    val first =  serverui.PanelItem.text("field1", "Compare Field", info.field1)
    val second = serverui.PanelItem.text("field2", "With Field", info.field2)
    val operation = serverui.PanelItem.select("op", "Operation", Json.fromString(info.op), selectChoices)
    val destination = serverui.PanelItem.text("destField", "Output Field", info.destField)

    Task(Panel(List(first, second, operation, destination)))
  }

  override def savePanel(cxt: serverui.PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    // A decoding failure becomes a Left carrying the decoder's message. On success the step's
    // whole JSON is replaced by the re-encoded Info.
    Task(results.as[Info].bimap(
      err => err.message,
      info => step.copy(json = info.asJson)))

  def augment(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    if(info.destField.isEmpty) from else {
      // Only the exact string Earlier selects the minimum; any other op value takes the Later
      // branch.
      if(info.op == Earlier)
        // Both fields must read as BsonDateTime values, otherwise the record is kept unchanged.
        // For example, with values 1000 and 500 the destination field gets 500.
        from.map { doc =>
          (for(
            f1 <- doc.get[BsonDateTime](info.field1).map(_.getValue);
            f2 <- doc.get[BsonDateTime](info.field2).map(_.getValue))
          yield BsonETL.put(doc, info.destField, BsonDateTime(math.min(f1, f2)))).getOrElse(doc)
        }
      else
        from.map { doc =>
          (for(
            f1 <- doc.get[BsonDateTime](info.field1).map(_.getValue);
            f2 <- doc.get[BsonDateTime](info.field2).map(_.getValue))
          yield BsonETL.put(doc, info.destField, BsonDateTime(math.max(f1, f2)))).getOrElse(doc)
        }
    }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A configuration that fails to decode ends the build with a BuildError instead of yielding a
    // flow.
    step.json.as[Info].bimap(
      err => error(step, err),
      info => { (from: Observable[ETLRecord]) => augment(info)(from) })
}
