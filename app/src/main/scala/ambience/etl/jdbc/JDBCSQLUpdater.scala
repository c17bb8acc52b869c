/*
 * An ETL step that runs one SQL update per record. Each record is turned into JSON and decoded as
 * a JDBCDefinition, and its parameters are filled in from that same record. The update then runs
 * on a connection from the named pool. The affected-row count is written back into the record when
 * outputCountField is set. Any error message is handed to cxt.logRecord together with the record.
 */
package ambience.etl.jdbc

import ambience.arch.{EitherTELM, TELM}
import ambience.etl.{BsonExtractJson, BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.Builder.Context
import ambience.etl.jdbc.ParameterBuilder.buildPreparedStatement
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{ARM, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax.EncoderOps
import monix.eval.Task
import monix.execution.atomic.AtomicLong
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonInt32

import scala.util.{Failure, Success, Try}

object JDBCSQLUpdater extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("jdbc.SQLUpdater")

  val serialId = AtomicLong(0)

  final case class Info(outputCountField: String = "")
  /**
   * Holds the defaults that step JSON is deep-merged over, so a step without outputCountField
   * decodes with "" and gets no count field.
   */
  val InfoJson: Json = Info().asJson

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(err => error(step, err), info => pipeline(cxt)(info))
  }

  def pipeline(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval waits for each record's update before it starts the next, so updates keep stream
    // order.
    from.mapEval(run(cxt, info))

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    // EitherTELM short-circuits: if getDef returns Left, defToCount never runs and that message
    // reaches the Left branch.
    val ret = (for {
      jdbcDef <- EitherTELM(getDef(doc))
      count   <- EitherTELM(defToCount(cxt, jdbcDef))
    } yield count).value

    ret.flatMap {
      case Right(count) =>
        // only write the update count back when a target field is configured
        if (info.outputCountField.nonEmpty) Task(doc.updated(info.outputCountField -> BsonInt32(count)))
        else Task(doc)
      case Left(msg) => cxt.logRecord(doc, msg)
    }
  }

  def getDef(doc: ETLRecord): TELM[JDBCDefinition] = Task {
    val json = BsonExtractJson.toJson(doc.toBsonDocument)
    json.as[JDBCDefinition] match {
      case Right(jdbcDef) => Right(JDBCCategory.substituteParams(doc, jdbcDef))
      // The circe decoding detail is dropped; only this fixed message is reported.
      case Left(_)        => Left(LogMessage.Error("Can't read JDBCDefinition"))
    }
  }

  def defToCount(cxt: Context, jdbcDef: JDBCDefinition): TELM[Int] = Task {
    ConnectionPool.getPool(jdbcDef.pool) match {
      case Some(pool) =>
        // Only a failure to get a connection becomes a Left here.
        Try(pool.ds.getConnection) match {
          case Success(connection) => ARM.run { arm =>
            // Read-only is switched off so the statement is allowed to write.
            arm.manage(connection).setReadOnly(false)
            val statement = arm.manage(buildPreparedStatement(cxt, connection, jdbcDef))
            Right(statement.executeUpdate())
          }
          case Failure(ex) => Left(LogMessage.Error(s"JDBC connection error: ${ex.getMessage}"))
        }
      case None => Left(LogMessage.Error("JDBC pool not available"))
    }
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // An undecodable config falls back to default Info, so the panel still renders.
    val info = json.as[Info].toOption.getOrElse(Info())

    val outputCountField = PanelItem.text("outputCountField", "Output Count Field", info.outputCountField)
    Task(
      Panel(
        items = List(outputCountField)
      )
    )
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task(
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    )
}
