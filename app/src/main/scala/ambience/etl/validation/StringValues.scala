package ambience.etl.validation

import ambience.bson.BsonETL
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonString

/** Builds [[BsonFlow]] which validates String values.
 *
 *  == Configuration ==
 *
 *  {{{
 *  {
 *    "field": "primaryType",
 *    "values": [
 *      "CreativeWorks",
 *      "Event",
 *      "Intangible",
 *      "MedicalEntity",
 *      "Organization",
 *      "Person",
 *      "Place",
 *      "Product",
 *      "Review"
 *    ]
 *  }
 *  }}}
 *
 *  The above example would validate the field primaryType to be of
 *  one of the Schema.org Thing children. Possible values must be defined
 *  beforehand.
 *  Other values, a missing field or a non-string field are not accepted.
 */
object StringValues extends PanelBuilder {
  override val stepType = ETLStepType("validation.StringValues")

  /** Configuration for [[StringValues]] */
  case class Info(
      field: String = "",
      values: List[String] = Nil
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._

    // A config that fails to decode falls back to an empty Info, so the panel still opens with
    // blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val field       = text("field", "String Field", info.field)
    val valuesField = textList("values", "Allowed values", info.values)

    Task(Panel(field :: valuesField :: Nil))
  }

  override def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      // The stored json is re-encoded from Info, so keys other than field and values are dropped.
      results.as[Info].bimap(_.message, values => step.copy(json = values.asJson))
    }

  /** Creates a [[BsonFlow]] validating
   *  string values matching a fixed list of values
   */
  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(error(step, _), run _)

  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Built once per flow rather than per record; duplicate values collapse, and an empty list
    // makes every record invalid.
    val choices = info.values.toSet
    // map keeps one output per input record; invalid records are marked, not dropped.
    from.map { doc =>
      BsonETL.get(doc, info.field) match {
        case Some(n: BsonString) =>
          val v = n.getValue()
          // Exact, case-sensitive match.
          if (!choices.contains(v))
            ValidationCategory.invalid(doc, Messages.stringValues(doc, info.field, info.values, Some(v)))
          else
            doc

        // A missing field or a non-string value such as a number is invalid and reported with no
        // value.
        case _ =>
          ValidationCategory.invalid(doc, Messages.stringValues(doc, info.field, info.values, None))
      }
    }
  }
}
