/*
 * Adds a random integer from min to max, inclusive, to a named field of each record. build decodes
 * the step's JSON into Info and returns a flow that calls run. buildPanel and savePanel show and
 * store the same four settings through a form. run checks the range and makes one generator per
 * flow.
 */
package ambience.etl.number.integerops

import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.{Context => PanelContext}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LoggingHelper2
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

import scala.util.{Random => SRandom}

object Random extends PanelBuilder with LoggingHelper2 {

    // *** Info Class
    final case class Info(
        min:   Int    = 0,
        max:   Int    = 10,
        seed:  String = "",
        field: String = "random"
    )
    
    val stepType: ETLStepType = ETLStepType("number.integer.Random")
    
    // *** Builder
    def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
        // A JSON decode failure becomes a BuildError through error.
        step.json.as[Info].bimap(err => error(step, err), {
            info =>
                (from: Observable[ETLRecord]) => run(cxt)(info)(from)
        })
    }
    
    // *** PanelBuilder
    def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
        // Missing or undecodable settings fall back to the Info defaults, so the panel still
        // opens.
        val info = step.json.as[Info].toOption.getOrElse(Info())
        val minField = PanelItem.integer("min", "Minimum Value", info.min)
        val maxField = PanelItem.integer("max", "Maximum Value", info.max)
        val seedField = PanelItem.text("seed", "Seed (Optional)", info.seed)
        val fieldName = PanelItem.text("field", "Output Field", info.field)
        Task {
            val fields = List(minField, maxField, seedField, fieldName)
            Panel(fields)
        }
    }
    
    def savePanel(cxt: PanelContext, step: ETLStep, results: io.circe.Json): Task[Either[String,ETLStep]] = {
        // If the form result does not decode as Info, the decoder's message is returned instead of
        // an updated step.
        Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))
    }
    
    // *** run
    def run (cxt: Context) (info: Info) (from: Observable[ETLRecord]): Observable[ETLRecord] = {
        // When min is above max, records are not mapped; the stream goes to cxt.logStart with an
        // error message.
        if (info.min > info.max) cxt.logStart(from, Error(s"min (${info.min}) > max (${info.max})")) else {
            val rnd: SRandom = buildRnd(info.seed)
            // number of values in the inclusive range min..max
            val upper = (info.max + 1) - info.min
            // For min 3 and max 5, upper is 3 and nextInt yields 0 to 2, so the stored values are
            // 3 to 5.
            from.map(doc => BsonETL.put(doc, info.field, BsonInt32(info.min + rnd.nextInt(upper))))
        }
    }

    def buildRnd (seed: String): SRandom = {
        if (seed.isEmpty) new SRandom else {
            // A numeric seed is used as the Long seed. Other text is seeded by its string hash.
            seed.toLongOption match {
                case Some(num) =>
                    new SRandom(num)
                case None =>
                    new SRandom(seed.hashCode)
            }
        }
    }
}
