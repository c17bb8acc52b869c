/*
 * Adds an ETL step that marks each record with a boolean saying whether an array field holds
 * another field's value. build decodes the step JSON into Info for run; buildPanel and savePanel
 * edit those three fields.
 */
package ambience.etl.compare

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonValue}
import org.mongodb.scala.bson.BsonBoolean

object ArrayContainsField extends PanelBuilder {
  val stepType: ETLStepType = ETLStepType("compare.ArrayContainsField")

  final case class Info(
    arrayField: String = "",
    valueField: String = "",
    resultField: String = "result"
  )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    import step.json
    import io.circe.generic.auto._
    // A failed decode becomes a BuildError; on success run is partially applied to give the stream
    // function.
    json.as[Info].bimap(err => error(step, err), info => run(info) _)
  }

  // Writes whether the array field contains the value field's value into the result field
  def run(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
      import info._
      // An empty result or value field name passes records through unchanged.
      if(!resultField.nonEmpty || !valueField.nonEmpty) from
      else from.map { doc =>
        BsonETL.get( doc, valueField ) match {
          case Some( bsonValue ) =>
            // A missing array field, or one that is not a BsonArray, gives false, and the result
            // is still written.
            val exists = BsonETL.get( doc, arrayField ).flatMap( asArray ).exists { bsonArray =>
              bsonArray.contains( bsonValue )
            }
            BsonETL.put( doc, resultField, BsonBoolean( exists ) )

          // Records without the value field pass through with no result field.
          case None => doc
      }
    }
  }

  def asArray( bv: BsonValue ): Option[BsonArray] =
    bv match {
      case ba: BsonArray => Some( ba )
      case _ => None
    }

  def buildPanel( cxt: PanelBuilder.Context, step: ETLStep ): Task[Panel] = {
    import io.circe.generic.auto._
    // Undecodable JSON falls back to default Info, so the panel shows blank fields and "result".
    val info = step.json.as[ Info ].toOption.getOrElse( Info() )
    val arrayField = PanelItem.text( "arrayField", "Array Field", info.arrayField )
    val valueField = PanelItem.text( "valueField", "Value Field", info.valueField )
    val resultField = PanelItem.text( "resultField", "Result Field", info.resultField )
    Task( Panel( List( arrayField, valueField, resultField ) ) )
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
      import io.circe.generic.auto._
      import io.circe.syntax._
      Task {
        // Decode errors become their message text rather than failing the Task.
        results.as[Info].bimap(err => err.message, info =>
          step.copy(
              json = info.asJson
          )
        )
    }

}
