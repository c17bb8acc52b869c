/*
 * An ETL step that strips control characters from one configured field of each record. The panel
 * methods show and save the field name as Info JSON, and build decodes that JSON and returns run,
 * curried with the context and Info, as the flow. run rewrites string and binary values and logs
 * any other case at Debug level.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import cats.implicits._
import com.alvator.arch.LogMessage.Debug
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}

object RemoveControlCharacters extends PanelBuilder with LoggingHelper2  {
  override val stepType : ETLStepType = ETLStepType("string.RemoveControlCharacters")

  override def buildPanel(cxt : PanelBuilder.Context, step : ETLStep) : Task[ambience.panel.Panel] = {
      // If the stored JSON does not decode, an empty Info is used so the panel still opens.
      val info = step.json.as[Info].toOption.getOrElse(Info())
      val field = PanelItem.text("field", "Field", info.field)
      Task(ambience.panel.Panel(List(field)))
  }

  def savePanel(cxt : PanelBuilder.Context, step : ETLStep, results : Json) : Task[Either[String, ETLStep]] = {
    // A decode failure becomes a Left carrying the circe message, and success stores the
    // re-encoded Info on the step.
    Task(results.as[Info].
          bimap(
              err => err.message,
              info => step.copy(json = info.asJson)
          ))
  }

  case class Info(field : String = "")

  def run(cxt : Context)(info : Info)(from : Observable[ETLRecord]) : Observable[ETLRecord] = {
      from.mapEval(doc =>
           BsonETL.get(doc, info.field) match {
            case Some(bsonString: org.bson.BsonString) =>
                val str = BsonString(fix(bsonString.getValue))
                Task.now(BsonETL.put(doc, info.field, str))

            case Some(bsonString: org.bson.BsonBinary) =>
                  // The bytes are read as UTF-8, filtered, then encoded back.
                  val str = BsonBinary(fix(bsonString.getData))
                  Task.now(BsonETL.put(doc, info.field, str))

            // Non-string values are not rewritten here; only a Debug message is logged.
            case Some(x) => cxt.logRecord(doc, Debug(info.field + " contains " +  x + ". A string is expected"))
            case None => cxt.logRecord(doc, Debug(info.field + " does not exist"))
           })
  }

// Keeps characters from space upwards, plus carriage return and line feed
def fix(s : String) : String = s.filter {
    // For example, "a\tb\n" becomes "ab\n", because a tab is below space.
    x => x >= ' ' || x == '\r' || x == '\n'
}

  def fix(b : Array[Byte]) : Array[Byte] = fix(new String(b, "UTF-8")).getBytes("UTF-8")

  def build(cxt : Builder.Context,
            step: ETLStep): Either[BuildError, BsonFlow] = {
      // run(cxt), applied to the decoded Info, becomes the BsonFlow.
      step.json.as[Info].bimap(
          error(step),
          run(cxt)
      )
  }
}
