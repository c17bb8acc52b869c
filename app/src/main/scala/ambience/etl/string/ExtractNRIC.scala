/*
 * Finds an NRIC-shaped token in one string field of each record and writes it to an output field.
 * The panel methods convert between the step's JSON and Info, while build decodes that JSON and
 * hands it to run, which calls extractNRIC on each record.
 */
package ambience
package etl
package string

import scala.util.matching.Regex
import cats.implicits._
import monix.eval._
import monix.reactive._
import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import org.mongodb.scala.bson._
import ambience.panel.Panel
import serverui._

/** Try to extract a valid NRIC out of a string
  */
object ExtractNRIC extends PanelBuilder {
  case class Info(field: String = "", output: String = "")

  val stepType = ETLStepType("string.ExtractNRIC")

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Undecodable JSON yields an empty Info, so the panel still opens with blank fields.
    val info = step.json.as[Info].toOption.getOrElse(Info())
    import PanelItem._
    val field = text("field", "Text Field", info.field)
    val output = text("output", "Output", info.output)
    Task( Panel(List(field, output)) )
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task( results.as[Info].bimap(_.message, info =>
      step.copy(json = info.asJson)
    ))

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    import ambience.bson.BsonETL._
    // If safeFieldName rejects the output name, the match overwrites the source field.
    val outField = Util.safeFieldName(info.output).getOrElse(info.field)
    from.mapEval { doc =>
      StringCategory.getString(cxt, info.field, (doc, str) => Task.now {
        // A record with no match passes through unchanged.
        extractNRIC(str).map(found => put(doc, outField, BsonString(found))).getOrElse(doc)
      })(doc)
    }
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    step.json.as[Info].bimap(err => error(step, err), run(cxt))

  def extractNRIC(s: String): Option[String] =
    extractNRICExact(s).orElse(fixCommonErrors(s))

  val REMatch: Regex = "[$STFN][0-9][0-9][0-9][0-9][0-9][0-9][0-9][A-Z]".r

  def extractNRICExact(s: String): Option[String] =
    // A dollar sign is read as S, so "$1234567A" is tested as "S1234567A"; the first match
    // isValidNRIC accepts wins.
    REMatch.findAllMatchIn(s.replace("$", "S")).find(g => ValidNRIC.isValidNRIC(g.matched)).map(_.matched)

  def fixCommonErrors(s: String): Option[String] =
    extractNRICExact(s.replace("l", "I"))
}
