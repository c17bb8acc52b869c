/*
 * Turns each incoming ETL record into a JDBC definition, runs its query on a read-only connection
 * from a named pool, and emits one record per result row. The pipeline chains three stages:
 * decoding with parameter substitution, opening a JDBCStream, then reading rows. A JDBCStream owns
 * its connection, statement and result set, and closes all three when its observable terminates.
 * If setup fails partway, whatever was already opened is closed before the error is rethrown. Step
 * settings are Info values merged over defaults, both for building the flow and for the editing
 * panel.
 */
package ambience.etl.jdbc

import java.sql.{Connection, ResultSet, Statement}

import ambience.etl.BsonFlow
import ambience.etl.BuildError
import ambience.etl.ETLException
import ambience.etl.ETLJsonParsingException
import ambience.etl.ETLRecord
import ambience.etl.BsonExtractJson
import ambience.etl.Builder.{Context as BuilderContext}
import ambience.etl.ETLStep
import ambience.etl.ETLStepType
import ambience.etl.Flow
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelBuilder.{Context as PanelContext}
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task
import monix.execution.atomic.AtomicLong
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonDocument

import scala.util.Failure
import scala.util.Success
import scala.util.Try

object JDBCReader extends PanelBuilder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("jdbc.Reader")

  /**
   * Shared counter that gives each JDBCStream its own serial number, so open and close log lines
   * can be matched.
   */
  val serialId: AtomicLong = AtomicLong(0)

  final case class Info(
    preserveNulls: Boolean = false
  )

  val InfoJson: Json = Info().asJson

  final case class JDBCStream(
    csvDef: JDBCDefinition,
    c: Connection,
    s: Statement,
    rs: ResultSet,
    optBase: Option[ETLRecord],
    builders: Array[DocBuilder]
  ) {
    /**
     * The serial is taken when defToStream constructs the stream.
     */
    val mySerial: Long = serialId.incrementAndGet()
    log.info(s"Opening stream $mySerial")
    def close(): Unit = {
      log.info(s"Closing stream $mySerial")
      // Closes in reverse order of opening; each close is wrapped in Try so that a failure is
      // logged and the remaining closes still run.
      logError("closing ResultSet", Try(rs.close()))
      logError("closing Statement", Try(s.close()))
      logError("closing Connection", Try(c.close()))
    }
  }

  /**
   * Only failures are logged; a Success is ignored.
   */
  def logError(msg: String, result: Try[?]): Unit =
    result match {
      case Success(_)  => ()
      case Failure(ex) => log.error("Error " + msg, ex)
    }

  /**
   * The whole record is decoded as JSON into a JDBCDefinition; if decoding fails, the flow ends
   * with a parsing exception that carries the offending JSON.
   */
  val getDef: Flow[ETLRecord, JDBCDefinition] = _.flatMap { doc =>
    val json = BsonExtractJson.toJson(doc.toBsonDocument)
    json.as[JDBCDefinition] match {
      case Right(jdbcDef) => Observable.now(JDBCCategory.substituteParams(doc, jdbcDef))
      case Left(err)      => Observable.raiseError(ETLJsonParsingException("Can't read JDBCDefinition", json, err))
    }
  }

  def defToStream(cxt: BuilderContext, info: Info): Flow[JDBCDefinition, JDBCStream] = { from =>
    log.info(
      "Constructing stream for " +
      cxt.position.chainName + cxt.position.stepName + "[" + cxt.position.stepIdx + "]"
    )

    from.flatMap { jdbcDef =>
      ConnectionPool.getPool(jdbcDef.pool) match {
        case Some(pool) =>
          Try(pool.ds.getConnection()) match {
            case Success(connection) =>
              // These track what has been opened so the catch block closes only those resources;
              // null means not yet opened.
              var openStatement: Statement = null
              var openRs: ResultSet = null
              try {
                connection.setReadOnly(true)
                val statement = ParameterBuilder.buildPreparedStatement(cxt, connection, jdbcDef)
                openStatement = statement
                val rs: ResultSet = statement.executeQuery()
                openRs = rs
                // A base that fails to parse is dropped, so rows are emitted without it rather
                // than failing the stream.
                val optBase: Option[ETLRecord] = Try(ETLRecord(jdbcDef.base.noSpaces)).toOption
                val builders = DocBuilder.constructBuilders(rs.getMetaData, info.preserveNulls)
                val js = JDBCStream(jdbcDef, connection, statement, rs, optBase, builders)

                // release the JDBC resources once the stream terminates
                Observable.now(js).guarantee(Task { js.close() })
              } catch {
                // Any setup failure closes the resources opened so far, connection last, then
                // rethrows inside flatMap so the stream ends with that error.
                case ex: Throwable =>
                  if (openRs != null) logError("closing ResultSet", Try(openRs.close()))
                  if (openStatement != null) logError("closing Statement", Try(openStatement.close()))
                  logError("closing Connection", Try(connection.close()))
                  throw ex
              }
            case Failure(ex) =>
              Observable.raiseError(ETLException("JDBC connection error: " + ex.getMessage))
          }
        // An unknown pool name fails only this definition's stream.
        case None     => Observable.raiseError(ETLException("JDBC pool not available"))
      }
    }
  }

  val streamToRecord: Flow[JDBCStream, ETLRecord] = _.flatMap(rsStream)

  // one record per row; the next row is read only when the tail is subscribed
  private def rsStream(in: JDBCStream): Observable[ETLRecord] =
    // next() advances the cursor, so each row is read exactly once before its fields are built.
    if (in.rs.next())
      Observable.now(rsRecord(in)) ++ rsStream(in)
    else
      Observable.empty

  private def rsRecord(in: JDBCStream): ETLRecord = {
    val doc = BsonDocument()
    in.builders.foreach(_.build(doc, in.rs))
    in.optBase match {
      // Each row's fields are combined with the base record taken from the definition.
      case Some(base) => base ++ ETLRecord(doc)
      case None       => ETLRecord(doc)
    }
  }

  def pipeline(cxt: BuilderContext)(info: Info): Flow[ETLRecord, ETLRecord] =
    getDef andThen defToStream(cxt, info) andThen streamToRecord

  def build(cxt: BuilderContext, step: ETLStep): Either[BuildError, BsonFlow] = {
    // The step JSON is deep-merged over the default Info, so missing keys keep their defaults; for
    // example, an empty object yields preserveNulls = false.
    val json = InfoJson.deepMerge(step.json)
    json.as[Info].bimap(error(step, _), info => pipeline(cxt)(info))
  }

  def buildPanel(cxt: PanelContext, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info()) // let errors surface in build()
    val preserveField = PanelItem.checkbox("preserveNulls", "Preserve Nulls", info.preserveNulls)

    Task { Panel(List(preserveField)) }
  }

  def savePanel(cxt: PanelContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Only the decoded Info fields are stored as the step's JSON; a decoding failure returns the
    // decoder's message as a Left.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
  }
}
