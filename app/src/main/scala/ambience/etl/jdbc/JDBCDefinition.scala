/*
 * Configures a JDBC step whose pool, SQL, parameters and base JSON are decoded from and encoded to
 * a step's JSON. build decodes that JSON and hands it to run, which combines each incoming record
 * with a record of the definition's compact JSON using ++. buildPanel and savePanel edit the step,
 * and the panel field keys match the case class fields, so saved results decode back.
 */
package ambience.etl.jdbc

/**
 * Definition of a JDBC query step.
 */

import ambience.etl._
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import ambience.etl.serverui._
import ambience.panel.Panel

import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable

final case class JDBCDefinition(pool: String = "", sql: String = "", parameters: Json = EmptyJsonObject,
                                base: Json = EmptyJsonObject)

object JDBCDefinition extends PanelBuilder {
  val stepType = ETLStepType("jdbc.JDBCDefinition")

  /**
   * Lazy, so the pool names are read and sorted once, on first use, and later panels reuse that
   * list.
   */
  lazy val Choices = ConnectionPool.getPoolNames().toList.sorted.map(s => Panel.SelectChoice(
    s,
    Json.fromString(s)))

  override def build(cxt: Builder.Context,
      step: ETLStep): Either[BuildError, BsonFlow] = {
    // A decode failure becomes a BuildError, and on success run is partially applied with the
    // definition.
    step.json.as[JDBCDefinition].bimap(
      err => error(step)(err),
      run)
  }

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    import PanelItem._

    // Missing or undecodable step JSON falls back to all defaults, so the panel still opens.
    val jdbcDef = step.json.as[JDBCDefinition].toOption.getOrElse(JDBCDefinition())

    val poolField = select("pool", "Database", Json.fromString(jdbcDef.pool), Choices)
    val queryField = editor("sql", "SQL", jdbcDef.sql, "Text", 10)
    val parametersField = jsonEditor("parameters", "Parameters", jdbcDef.parameters, 10)
    val baseField = jsonEditor("base", "Base JSON", jdbcDef.base, 10)

    Task(Panel(List(poolField, queryField, parametersField, baseField)))
  }

  override def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json):
      Task[Either[String, ETLStep]] = {
    Task {
      results.as[JDBCDefinition].bimap(
        err => err.message,
        info => step.copy(json = info.asJson)
      )
    }
  }

  def run(jdbcDef: JDBCDefinition)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    for {
      flow <- from
    } yield {
      (ETLRecord(jdbcDef.asJson.noSpaces)) ++ flow
    }
  }
}
