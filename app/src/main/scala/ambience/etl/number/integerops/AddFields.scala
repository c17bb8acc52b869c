/*
 * Sums the listed integer fields of each record into an output field, with a panel for editing
 * that configuration. The step's json holds an Info: buildPanel shows it as two panel items,
 * savePanel writes the panel's answers back, and build decodes it and hands back the curried run
 * as the flow. run looks up each field, turns each value into an Int via getInt, and stores the
 * total as an Int32.
 */
package ambience
package etl
package number.integerops

import ambience.bson.BsonETL
import serverui.{PanelBuilder, PanelItem}
import panel.Panel

import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonValue}

object AddFields extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("number.integer.AddFields")

  case class Info(fields: List[String] = Nil, output: String = "")

  override def buildPanel(
    cxt:  PanelBuilder.Context,
    step: ETLStep
  ): Task[Panel] = {
    // Missing or malformed json falls back to an empty Info, so the panel still opens.
    val info   = step.json.as[Info].toOption getOrElse Info()
    val fields = PanelItem.textList("fields", "Fields", info.fields)
    val output = PanelItem.text    ("output", "Output", info.output)
    Task{Panel(List(fields, output))}
  }

  override def savePanel(
    cxt:     PanelBuilder.Context,
    step:    ETLStep,
    results: Json
  ): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure becomes the Left message; on success the re-encoded Info replaces the
      // step's json.
      results.as[Info].bimap(
        _.message, info => step.copy(json = info.asJson)
      )
    }

  override def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(
      error(step, _), info => run(cxt)(info)
    )

  def run(
    cxt:  Builder.Context)(
    info: Info
  )(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from mapEval { doc =>
      // Fields absent from the record are dropped: with fields a, b, c and only a and c present,
      // two pairs remain.
      val all = info.fields flatMap { f =>
        BsonETL.get(doc, f) map { v => f -> v }
      }
      // When none of the fields is present, the record passes through unchanged and no output
      // field is written.
      if (all.isEmpty) Task.now(doc)
      else for {
        ints <- Observable.fromIterable(all).mapEval {
          case (f, v) => getInt(cxt, f, v)
        }.toListL
      }
      yield BsonETL.put(doc, info.output, BsonInt32(ints.sum))
  }

  // Values that are not Int32 are logged as a warning and counted as 0
  def getInt(
    cxt: Builder.Context, f: String, bv: BsonValue)
  : Task[Int] =
    (bv match {
       case bi: BsonInt32 => Task now bi.getValue
       case _ =>
         cxt.logT(
           LogMessage.Warn(
             s"For field $f got $bv of type " + bv.getBsonType.name
           )
         ).as(0)
    })
}
