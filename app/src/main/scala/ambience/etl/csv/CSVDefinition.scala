/*
 * Defines a CSV-source ETL step whose settings are decoded from the step's JSON. Building a flow
 * decodes them strictly and joins them onto every incoming record. The panel shows the settings,
 * falling back to defaults when decoding fails, and saving decodes the submitted form back into
 * the step.
 */
package ambience
package etl
package csv

import cats.implicits._
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.panel.Panel
import monix.reactive.Observable
import monix.eval.Task
import io.circe._, io.circe.syntax._
import io.circe.generic.auto._

final case class CSVDefinition(url: String = "", separator: String = ",", qualifier: String = "\"",
                               header: Boolean = true, base: Json = EmptyJsonObject)

object CSVDefinition extends PanelBuilder {

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decoding failure becomes a BuildError; otherwise run is partially applied to give the
    // flow.
    step.json.as[CSVDefinition].leftMap(error(step, _)).map { csvDef => run(csvDef) _ }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    import ambience.etl.serverui.{PanelItem => PI}

    // Missing or bad settings fall back to defaults, so the panel still opens.
    val csvDef: CSVDefinition = step.json.as[CSVDefinition].toOption.getOrElse(CSVDefinition())

    val urlField       = PI.text("url", "URL", csvDef.url, options = loadChoices())
    val separatorField = PI.text("separator", "Separator", csvDef.separator)
    val qualifierField = PI.text("qualifier", "Qualifier", csvDef.qualifier)
    val headerField    = PI.checkbox("header", "Header", csvDef.header)
    val baseField      = PI.jsonEditor("base", "Base JSON", csvDef.base, 10)

    Task(Panel(List(urlField, separatorField, qualifierField, headerField, baseField)))

  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decoding failure returns the decoder's message; the step's other fields are kept.
      results
        .as[CSVDefinition]
        .leftMap(_.message)
        .map { info => step.copy(json = info.asJson) }
    }

  def run(csvDef: CSVDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Each record is put after, via ++, a record built from the settings' compact JSON.
    from.map { doc => ETLRecord(csvDef.asJson.noSpaces) ++ doc }

  val stepType: ETLStepType = ETLStepType("csv.CSVDefinition")

  /**
   * At most the first 100 matching .csv entries are offered.
   */
  def loadChoices(): List[String] = DataInUrl.load(CSVCategory.CSVReadable(), ".csv").take(100)

}
