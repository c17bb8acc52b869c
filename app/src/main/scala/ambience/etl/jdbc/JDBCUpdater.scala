/*
 * Updates existing rows of a database table from a stream of records, as a configurable ETL step.
 * build and buildPanel both merge the step's JSON over the defaults in Info; build hands the
 * decoded Info to run, which opens a pooled connection, finds the table and passes control to
 * populateTable to derive the statement. populateTableSQL binds each record through the inserters
 * from buildInserters, executes it, sends the record to the success or failure chain and keeps
 * running counts that atEnd reports. savePanel writes edited form values back into the step.
 */
package ambience.etl
package jdbc

import ambience.etl.jdbc.sql._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonInt64}

import scala.util.Try

import Helpers._
import JDBCMetadata.{Table, getSchema, getTable}
import JDBCInserter.{buildChain, getInserter, logChainErrorT}
import ambience.panel.Panel._
import com.alvator.arch.LogMessage.{None => _, _}
import io.circe.generic.auto._
import io.circe.syntax._

import java.sql._

import cats.implicits._

object JDBCUpdater extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("jdbc.JDBCUpdater")

  /**
   * Each field has a default, so keys missing from a step's JSON still decode; a logCount of zero
   * or less is raised to 1 when progress is logged.
   */
  final case class Info(
    pool: String = "",
    table: String = "",
    columns: List[String] = Nil,
    successChainName: String = "",
    failureChainName: String = "",
    logCount: Int = 1000
  )

  /**
   * Defaults are the base of every deepMerge, so keys present in step.json override them and
   * absent keys keep these values.
   */
  val InfoJson = Info().asJson

  final case class Result(start: Long, success: Int = 0, failure: Int = 0)

  lazy val clock: Clock = Elixir.get[Clock]

  /**
   * Being lazy, the sorted pool names are read once on first access, so pools registered later do
   * not appear in the list.
   */
  lazy val PoolChoices: List[SelectChoice] = {
    for { s <- ConnectionPool.getPoolNames().toList.sorted }
    yield SelectChoice(s, Json.fromString(s))
  }

  /**
   * A decoding failure becomes a BuildError; on success the curried run is returned still waiting
   * for its input Observable.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // Undecodable JSON falls back to all defaults rather than failing, so the form can always be
    // shown.
    val info = json.as[Info].toOption.getOrElse(Info())
    for {
      tables <- JDBCInserter.getTables(info.pool)
      allChainChoices <- getChainChoices(cxt.user, cxt.chainSetId)
    } yield {
      // The leading empty choice lets a step have no success or failure chain.
      val chainChoices = SelectChoice("", Json.fromString("")) :: allChainChoices
      val tableChoices = {
        for { s <- tables.sorted }
        yield SelectChoice(s, Json.fromString(s))
      }
      val poolField = PanelItem.select("pool", "Database",
        Json.fromString(info.pool), PoolChoices, editable = true)
      val tableField = PanelItem.select("table", "Table", Json.fromString(info.table),
        tableChoices)
      val columnsField = PanelItem.textList("columns", "Columns",
        info.columns)
      val successChainName = PanelItem.select("successChainName",
        "Success Chain", Json.fromString(info.successChainName), chainChoices)
      val failureChainName = PanelItem.select("failureChainName",
        "Failure Chain", Json.fromString(info.failureChainName), chainChoices)
      val logCount = PanelItem.integer("logCount", "Log Every",
        info.logCount)
      Panel(List(poolField, tableField, columnsField, successChainName,
        failureChainName, logCount))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // The step's JSON is replaced by the re-encoded Info, so keys that Info does not declare are
      // dropped.
      results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    log.info("run")
    ConnectionPool.getPool(info.pool) match {
      case None => cxt.logStart(from, Warn("Can't find pool " + info.pool))
      case Some(pool) =>
        log.info("Got JDBC connection to " + info.pool)
        val from2 = cxt.logStart(from, LogMessage.Info(s"Got JDBC connection to ${info.pool}"))
        // The connection opens when run is called, not on subscription; guarantee closes it when
        // the stream completes, fails or is cancelled, and the catch closes it if setup throws
        // first.
        val connection = pool.ds.getConnection()
        try {
        val md = connection.getMetaData
        log.info("run metadata available")
        getTable(md, pool, info.table) match {
          case None =>
            cxt.logStart(from2, Warn("Can't find table " + info.table))
              .guarantee(Task { connection.close() })
          case Some(table) =>
            populateTable(cxt, info, connection, md, table, from2)
              .guarantee(Task { connection.close() })
        }
        } catch {
          case ex: Throwable =>
            connection.close()
            throw ex
        }
    }
  }

  def populateTable(
    cxt: Builder.Context,
    info: Info,
    connection: Connection,
    md: DatabaseMetaData,
    table: Table,
    from: Observable[ETLRecord]
  ): Observable[ETLRecord] = {
    log.info("populateTable")
    val schema = getSchema(md, table)
    val sqlBuilder =
      BasicSQLBuilder(Dialect.defaultDialect, table, schema)

    // No statement comes back when the table has no primary key, and the stream then fails on
    // subscription.
    sqlBuilder.updateString(info.columns) match {
      case None =>
        Observable.raiseError(
          new RuntimeException("Table has no primary keys"))
      case Some(sql) =>
        populateTableSQL(cxt, info, connection, schema, from, sql)
    }
  }

  def populateTableSQL(
    cxt: Builder.Context,
    info: Info,
    connection: Connection,
    schema: JDBCSchema,
    from: Observable[ETLRecord],
    sql: String
  ): Observable[ETLRecord] = {
    log.info(s"populateTableSQL $sql")
    // One prepared statement is reused for every record and closed in atEnd; the counters below
    // are shared mutable state read by atEnd and the progress log.
    val ps = connection.prepareStatement(sql)
    val optSuccessChain = buildChain(cxt, info.successChainName)
    val optFailureChain = buildChain(cxt, info.failureChainName)
    var successCount = 0
    var failureCount = 0
    var startTime = clock.now().toLong
    val inserters = buildInserters(cxt, info, ps, schema)
    log.info("Inserters: " + inserters.mkString(","))

    def atStart(t: ETLRecord): Task[Unit] = {
      for {
        // Resetting the time at subscription makes elapsedTime measure the stream itself, not the
        // time since build.
        _ <- Task { startTime = clock.now().toLong }
        _ <- cxt.logT(Debug(sql))
        _ <- logChainErrorT(cxt, optSuccessChain)
        _ <- logChainErrorT(cxt, optFailureChain)
        _ <- cxt.logT(Debug("Inserters: " + inserters.mkString(","))) } yield ()
    }

    // A summary record is only emitted when neither chain is configured
    def doAtEnd: Observable[ETLRecord] = {
      if (optSuccessChain.isEmpty && optFailureChain.isEmpty)
        Observable(ETLRecord("successCount" -> BsonInt32(successCount), "failureCount" -> BsonInt32(failureCount),
          "elapsedTime" -> BsonInt64(clock.now().toLong - startTime)))
      else
        Observable.empty
    }

    def atEnd: Observable[ETLRecord] = {
      for {
        _ <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Successes: $successCount Failures: $failureCount")))
        // Try discards any error from closing so the summary is still emitted.
        _ <- Observable.fromTask(Task(Try { ps.close() }))
        ret <- doAtEnd
      } yield ret
    }

    // Parameters are cleared and rebound for each record; only SQLException counts as a failure,
    // so any other exception from binding or execution fails the whole stream.
    from.doOnStart(atStart).flatMap { doc =>
      ps.clearParameters()
      inserters.foreach(_(doc))
      val ret =
        try {
          ps.executeUpdate()
          successCount += 1
          optSuccessChain.toOption match {
            case Some(chain) => chain(Observable(doc))
            case None        => Observable.empty[ETLRecord]
          }
        } catch {
          case ex: SQLException =>
            log.error("executeUpdate: " + ex, ex)
            failureCount += 1
            optFailureChain.toOption match {
              case Some(chain) => chain(Observable(doc))
              // With no failure chain the record is dropped after an error is logged, so nothing
              // reaches downstream.
              case None =>
                for {
                  _ <- Observable
                    .fromTask(cxt.logT(ErrorEx("Error inserting: " + ex, ex)))
                  ret <- Observable.empty[ETLRecord]
                } yield ret

            }
        }

      // The check runs after the counters change, so with logCount 1000 a progress line is logged
      // after the 1000th, 2000th and so on record; with logCount 0 every record is logged.
      Observable.fromTask(
        if ((successCount + failureCount) % math.max(1, info.logCount) == 0)
          cxt.logT(LogMessage.Info(s"Successes: $successCount Failures: $failureCount"))
        else Task.unit
      ).flatMap(_ => ret)
    } ++ atEnd
  }

  // Non-key columns are bound first, followed by the primary key columns
  def buildInserters(
    cxt: Builder.Context,
    info: Info,
    ps: PreparedStatement,
    schema: JDBCSchema
  ): List[ColumnInserter] = {
    val primaryKeys = schema.primaryKeys
    // Each inserter's index + 1 is its 1-based JDBC parameter position.
    val keyNames = primaryKeys.map(_.column).toSet
    // Selected columns keep schema order, not the order given in info.columns. With schema columns
    // id, name, age, key id and columns [age, name], name binds to 1, age to 2 and id to 3.
    val cols =
      schema.columns
        .filter(col => info.columns.contains(col.name))
        .filterNot(col => keyNames.contains(col.name))
    val pks =
      // Key columns that schema.columns does not contain are skipped by flatMap and get no
      // inserter.
      primaryKeys.flatMap(pk => schema.columns.find(_.name == pk.column))
    for {
      (col, idx) <- (cols ::: pks).zipWithIndex
    } yield getInserter(cxt, ps, idx + 1, col)
  }
}
