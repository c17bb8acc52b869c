/*
 * Checks that a named field in each record holds a BSON value of a configured type. The panel
 * methods show and save an Info (field name, expected type) as the step's JSON. build decodes that
 * JSON into Info and returns run as the flow, reporting a decode failure through error. run marks
 * a record invalid when the field is missing, null or of another type, and passes matching records
 * through unchanged.
 */
package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.validation.ValidationCategory.invalid
import cats.implicits._
import ambience.etl.serverui.PanelBuilder
import io.circe.Json
import io.circe.syntax._
import io.circe.generic.auto._
import ambience.panel.Panel
import monix.eval.Task
import monix.reactive.Observable

object IsType extends PanelBuilder {
  val stepType = ETLStepType("validation.IsType")

  /**
   * Pairs a display label with a BSON type name. The second element must equal the BsonType
   * toString, because run compares the two.
   */
  val ops = List(
    "Binary" -> "BINARY",
    "Boolean" -> "BOOLEAN",
    "Date-Time" -> "DATE_TIME",
    "Decimal128" -> "DECIMAL128",
    "Double" -> "DOUBLE",
    "Int32" -> "INT32",
    "Int64" -> "INT64",
    "String" -> "STRING"
  )

  // BSON type name -> display label
  val lookup = ops.map(kv => kv._2 -> kv._1).toMap

  val selectChoices = ops.map(kv => Panel.SelectChoice(kv._1, Json.fromString(kv._2)))

  case class Info(
    field: String = "",
    isType: String = "BINARY"
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import ambience.etl.serverui.PanelItem._
    // If the JSON does not decode, the panel falls back to an empty field and BINARY.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field = text("field", "Field", info.field)
    val isType = select("isType", "Is Type", Json.fromString(info.isType), selectChoices)

    Task {
      Panel(List(field, isType))
    }
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // A decode failure becomes Left with circe's message. On success, the step's json is replaced
    // with the re-encoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    step.json.as[Info].bimap(
      error(step, _),
      info => run(info)
    )
  }

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(value) =>
          // A field that is present but null is reported with no actual type.
          if (value == null) {
            val msg = Messages.valueOfTypeExpected(doc, info.field, lookup.getOrElse(info.isType, info.isType), None)
            invalid(doc, msg)
          } else {
            val t = value.getBsonType().toString()
            // For example, an Int64 value checked against INT32 is reported with "Int64" as the
            // actual type.
            if (t != info.isType) {
              val msg = Messages.valueOfTypeExpected(doc, info.field, lookup.getOrElse(info.isType, info.isType), Some(lookup.getOrElse(t, t)))
              invalid(doc, msg)
            } else {
              doc
            }
          }

        case _ =>
          val msg = Messages.valueOfTypeExpected(doc, info.field, lookup.getOrElse(info.isType, info.isType), None)
          invalid(doc, msg)
      }
    }
}
