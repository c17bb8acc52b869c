/*
 * Adds a string-similarity step to the ETL pipeline, along with a form panel for its settings.
 * buildPanel fills the form from the step's stored JSON config, savePanel decodes the submitted
 * form back into Info and stores it as the step's JSON, and build decodes that JSON into a flow.
 * The flow calls runEach on each record, which scores two string fields with the chosen algorithm
 * through compute and writes the integer to the output field.
 */
package ambience.etl.string

import ambience.bson.BsonETL
import ambience.etl._
import ambience.etl.serverui.{PanelItem, PanelBuilder}
import ambience.panel._
import cats.implicits._
import io.circe._, io.circe.syntax._, io.circe.generic.auto._
import monix.eval.Task
import monix.reactive.Observable
import org.apache.commons.text.similarity._
import org.bson.BsonString
import org.mongodb.scala.bson.{BsonInt32, BsonValue}

/**
  * Measure String similarity between two fields, for example: Levenshtein
  */
object Similarity extends PanelBuilder {

  // Algorithms
  // ----------------------------------------------------------------------------------------------------
  val Levenshtein      = "Levenshtein"
  val LevenshteinLogic = LevenshteinDistance.getDefaultInstance

  val LCS      = "Longest Common Subsequence"
  val LCSLogic = new LongestCommonSubsequence

  // Config
  // ----------------------------------------------------------------------------------------------------
  case class Info(
      field1: String = "",
      field2: String = "",
      algorithm: String = Levenshtein,
      output: String = ""
  )

  // Panel
  // ----------------------------------------------------------------------------------------------------
  val choices =
    // Each choice's value is the algorithm name itself, so a saved selection decodes into
    // Info.algorithm and matches the cases in compute.
    List(Levenshtein, LCS).map(s => Panel.SelectChoice(s, Json.fromString(s)))

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    // Config that fails to decode gives an empty form with Levenshtein preselected rather than an
    // error.
    val info   = step.json.as[Info].toOption.getOrElse(Info())
    val field1 = PanelItem.text("field1", "String Field #1", info.field1)
    val field2 = PanelItem.text("field2", "String Field #2", info.field2)
    val alg = PanelItem.select(
      "algorithm",
      "Algorithm",
      Json.fromString(info.algorithm),
      choices
    )
    val output = PanelItem.text("output", "Output", info.output)

    Task(Panel(List(field1, field2, alg, output)))
  }

  def savePanel(
      cxt: PanelBuilder.Context,
      step: ETLStep,
      results: Json
  ): Task[Either[String, ETLStep]] =
    // A decode failure becomes Left with the circe message; on success the decoded Info replaces
    // the step's JSON.
    Task(results.as[Info].bimap(_.message, info => step.copy(json = info.asJson)))

  // Build
  // ----------------------------------------------------------------------------------------------------
  val stepType: ETLStepType = ETLStepType("string.Similarity")

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.map(runEach(cxt, info))

  // Writes the similarity of the two string fields to the output field; records without both strings pass unchanged
  def runEach(cxt: Builder.Context, info: Info)(doc: ETLRecord): ETLRecord =
    (for {
      s1     <- BsonETL.get(doc, info.field1).flatMap(asString)
      s2     <- BsonETL.get(doc, info.field2).flatMap(asString)
      result <- compute(info, s1, s2)
      out    <- Some(BsonETL.put(doc, info.output, result))
    } yield out).getOrElse(doc)

  def compute(info: Info, s1: String, s2: String): Option[BsonValue] =
    info.algorithm match {
      // Edit distance: for example, "kitten" and "sitting" give 3.
      case Levenshtein => Some(BsonInt32(LevenshteinLogic(s1, s2).toInt))
      // Length of the longest common subsequence: for example, "abcde" and "ace" give 3.
      case LCS         => Some(BsonInt32(LCSLogic(s1, s2)))
      // An unrecognised algorithm name gives None, so runEach returns the record unchanged.
      case _           => None
    }

  def asString(bv: BsonValue): Option[String] = bv match {
    case bs: BsonString => Some(bs.getValue)
    case _              => None
  }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // Bad config is reported as a BuildError through error; otherwise run is partially applied to
    // give the record flow.
    step.json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
}
