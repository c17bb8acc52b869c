/*
 * Inserts each incoming record as a row of a table reached through a named connection pool, and
 * builds and saves the editor panel that configures that step. build merges the step JSON over
 * defaults and passes the decoded Info to run. run opens a connection, looks up the table, and
 * hands off to populateTable. populateTable prepares one insert statement, binds each record
 * through per-column inserters from getInserter, and routes the record to an optional success or
 * failure chain. The counters and the prepared statement are mutable state shared by every record,
 * so the code relies on flatMap handling records one after another.
 */
package ambience.etl.jdbc

import java.sql.{Connection, DatabaseMetaData, PreparedStatement, SQLException}

import ambience.etl.jdbc.sql.JDBCMetadata.{Column, Table}
import ambience.etl.jdbc.sql._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType, Helpers}
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import cats.implicits._
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonInt64}

import scala.math.max
import scala.util.Try

object JDBCInserter extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("jdbc.JDBCInserter")

  /**
   * Every field has a default, so partial step JSON still decodes. A logCount of zero or below is
   * treated as 1 by the progress check.
   */
  final case class Info(
    pool: String = "",
    table: String = "",
    successChainName: String = "",
    failureChainName: String = "",
    logCount: Int = 1000
  )
  /**
   * Step JSON is deep-merged over these defaults, so keys in the step override the defaults and
   * missing keys fall back to them.
   */
  val InfoJson: Json = Info().asJson

  final case class Result(start: Long, success: Int = 0, failure: Int = 0)

  lazy val clock: Clock = Elixir.get[Clock]

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // A decoding failure becomes a BuildError. On success, run is partially applied, and its
    // remaining stream parameter forms the flow.
    json.as[Info].bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // JSON that fails to decode falls back to all defaults, so the panel still opens.
    val info: Info = json.as[Info].toOption.getOrElse(Info())
    for {
      tables <- getTables(info.pool)
      allChainChoices <- Helpers.getChainChoices(cxt.user, cxt.chainSetId)
    } yield {
      // The blank first choice lets a chain be left unset, and buildChain treats an empty name as
      // no chain.
      val chainChoices = SelectChoice("", Json.fromString("")) :: allChainChoices
      val tableChoices = for (s <- tables.sorted) yield SelectChoice(s, Json.fromString(s))
      val poolField = PanelItem.select("pool", "Database", Json.fromString(info.pool), PoolChoices, true)
      val tableField = PanelItem.select("table", "Table", Json.fromString(info.table), tableChoices)
      val successChainName = PanelItem.select("successChainName", "Success Chain", Json.fromString(info.successChainName),
        chainChoices)
      val failureChainName = PanelItem.select("failureChainName", "Failure Chain", Json.fromString(info.failureChainName),
        chainChoices)
      val logCount = PanelItem.integer("logCount", "Log Every", info.logCount)
      Panel(List(poolField, tableField, successChainName, failureChainName, logCount))
    }
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = {
    Task {
      // The decoded Info replaces the step JSON wholesale. A decoding failure returns only its
      // message.
      results.as[Info].bimap(_.message, { info =>
        val json = info.asJson
        step.copy(json = json)
      })
    }
  }

  /**
   * Being lazy, the pool names are read once on first use, so pools added afterwards are not
   * offered.
   */
  lazy val PoolChoices: List[SelectChoice] = {
    for (s <- ConnectionPool.getPoolNames().toList.sorted) yield SelectChoice(s, Json.fromString(s))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    ConnectionPool.getPool(info.pool) match {
      case Some(pool) =>
        val from2 = cxt.logStart(from, LogMessage.Info(s"Got JDBC connection to ${info.pool}"))
        // The connection is taken when run is called. guarantee closes it when the returned stream
        // completes, fails or is cancelled.
        val connection = pool.ds.getConnection
        try {
          val md = connection.getMetaData
          JDBCMetadata.getTable(md, pool, info.table) match {
            case Some(table) =>
              populateTable(cxt, info, connection, md, table, from2).guarantee(Task(connection.close()))
            case None =>
              cxt.logStart(from2, LogMessage.Warn(s"Can't find table ${info.table}")).guarantee(Task(connection.close()))
          }
        } catch {
          // Any failure while closing is swallowed by Try so the original exception is the one
          // rethrown.
          case ex: Throwable =>
            Try(connection.close())
            throw ex
        }
      // With an unknown pool, the input passes through after a warning and nothing is inserted.
      case None => cxt.logStart(from, LogMessage.Warn(s"Can't find pool ${info.pool}"))
    }
  }

  def populateTable(cxt: Builder.Context, info: Info, connection: Connection, md: DatabaseMetaData, table: Table,
                    from: Observable[ETLRecord]): Observable[ETLRecord] = {
    val schema = JDBCMetadata.getSchema(md, table)
    val dialect = Dialect.defaultDialect
    val sqlBuilder = BasicSQLBuilder(dialect, table, schema)
    // One statement serves every record and is closed in atEnd.
    val ps = connection.prepareStatement(sqlBuilder.insertString)
    val optSuccessChain = buildChain(cxt, info.successChainName)
    val optFailureChain = buildChain(cxt, info.failureChainName)

    var successCount = 0
    var failureCount = 0
    var startTime = clock.now

    // doOnStart runs this on the first element, so elapsedTime counts from the first record. With
    // no input, startTime keeps the value set when populateTable ran.
    def atStart(t: ETLRecord): Task[Unit] = {
      for {
        _ <- Task {
          startTime = clock.now
        }
        _ <- logChainErrorT(cxt, optSuccessChain)
        _ <- logChainErrorT(cxt, optFailureChain)
      } yield ()
    }

    // Summary record, only emitted when neither a success nor a failure chain is in use
    def doAtEnd(): Observable[ETLRecord] = {
      if (optSuccessChain.isEmpty && optFailureChain.isEmpty) {
        // For example, with no chains and three records of which one fails, this emits
        // successCount 2 and failureCount 1.
        Observable(ETLRecord("successCount" -> BsonInt32(successCount), "failureCount" -> BsonInt32(failureCount),
          "elapsedTime" -> BsonInt64(clock.now - startTime)))
      } else Observable.empty
    }

    def atEnd(): Observable[ETLRecord] = for {
      _ <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Successes: $successCount Failures: $failureCount")))
      // Errors from closing the statement are ignored.
      _ <- Observable.fromTask(Task(Try(ps.close())))
      ret <- doAtEnd()
    } yield ret

    // JDBC parameters are 1-based, so the column at index 0 binds parameter 1.
    val inserters = schema.columns.zipWithIndex.map {
      case (col, idx) => getInserter(cxt, ps, idx + 1, col)
    }

    from.doOnStart(atStart).flatMap { doc =>
      // Clearing prevents a previous record's value from lingering in any parameter that an
      // inserter leaves unset.
      ps.clearParameters
      // Binding sits outside the try, so an exception here fails the stream instead of counting as
      // a failure.
      inserters.foreach(_.apply(doc))
      val observable = try {
        // Only an SQLException counts as a failure. Any other exception propagates.
        ps.executeUpdate
        successCount += 1
        optSuccessChain.toOption match {
          // The chain receives a one-record stream, and its output becomes this step's output.
          // Without a chain, inserted records are not passed on.
          case Some(chain) => chain(Observable(doc))
          case None => Observable.empty[ETLRecord]
        }
      } catch {
        case ex: SQLException =>
          failureCount += 1
          optFailureChain.toOption match {
            case Some(chain) => chain(Observable(doc))
            case None =>
              for {
                // With no failure chain, the error is logged and the record is dropped.
                _ <- Observable.fromTask(cxt.logT(LogMessage.ErrorEx(s"Error inserting: $ex", ex)))
                ret <- Observable.empty[ETLRecord]
              } yield ret
          }
      }

      // Progress is logged every logCount processed records
      val task = if ((successCount + failureCount) % max(1, info.logCount) == 0) {
        cxt.logT(LogMessage.Info(s"Successes: $successCount Failures: $failureCount"))
      } else Task.unit
      // The progress log runs before any chain output is emitted.
      Observable.fromTask(task).flatMap(_ => observable)
    } ++ atEnd()
  }

  /**
   * A blank name gives Left(LogMessage.None) rather than a warning. Both Left cases make toOption
   * empty in populateTable.
   */
  def buildChain(cxt: Builder.Context, chainName: String): Either[LogMessage, BsonFlow] = {
    if (chainName.nonEmpty) {
      cxt.buildChain(chainName) match {
        case Right(flow) => Right(flow)
        case Left(err) => Left(LogMessage.Warn(s"Can't find chain: $chainName: $err"))
      }
    } else Left(LogMessage.None)
  }

  def logChainErrorT(cxt: Builder.Context, messageOrFlow: Either[LogMessage, BsonFlow]): Task[Unit] = {
    messageOrFlow match {
      case Right(_) => Task.unit
      case Left(msg) => cxt.logT(msg)
    }
  }

  def getTables(pool: String): Task[List[String]] = {
    def buildTables(poolConfig: HikariPool)(connection: Connection): Task[List[String]] = {
      Task {
        JDBCMetadata.buildTables(connection.getMetaData, poolConfig).map(_.uniqueName)
      }
    }

    // A blank or unknown pool yields an empty table list, so the panel still builds.
    if (pool.nonEmpty) {
      ConnectionPool.getPool(pool) match {
        case Some(poolConfig) =>
          poolConfig.use(buildTables(poolConfig))
        case None =>
          log.info(s"Can't load tables for pool $pool")
          Task.now(Nil)
      }
    } else Task.now(Nil)
  }

  def getTable(md: DatabaseMetaData, pool: HikariPool, info: Info): Option[Table] = {
    JDBCMetadata.getTable(md, pool, info.table)
  }

  /**
   * idx is the 1-based statement parameter position, and dataType is a java.sql.Types code.
   */
  def getInserter(cxt: Builder.Context, ps: PreparedStatement, idx: Int, col: Column): ColumnInserter = {
    import java.sql.Types._
    col.dataType match {
      case NVARCHAR | LONGVARCHAR | VARCHAR | CLOB => StringInserter(ps, col.dataType, idx, col.name)
      case BIT | BOOLEAN => BooleanInserter(ps, col.dataType, idx, col.name)
      case TINYINT => ByteInserter(ps, col.dataType, idx, col.name)
      case BIGINT => LongInserter(ps, col.dataType, idx, col.name)
      case BINARY | BLOB | LONGVARBINARY | VARBINARY => BlobInserter(ps, col.dataType, idx, col.name)
      case CHAR => CharInserter(ps, col.dataType, idx, col.name)
      case DECIMAL | NUMERIC => DecimalInserter(ps, col.dataType, idx, col.name)
      case INTEGER => IntInserter(ps, col.dataType, idx, col.name)
      case SMALLINT => ShortInserter(ps, col.dataType, idx, col.name)
      case DOUBLE | FLOAT => DoubleInserter(ps, col.dataType, idx, col.name)
      case DATE => DateInserter(ps, col.dataType, idx, col.name)
      case TIME | TIME_WITH_TIMEZONE => TimeInserter(ps, col.dataType, idx, col.name)
      case TIMESTAMP | TIMESTAMP_WITH_TIMEZONE => TimestampInserter(ps, col.dataType, idx, col.name)
      case _ =>
        // The warning is started on the global scheduler and not awaited. The column still gets an
        // UnknownInserter.
        cxt.logT(LogMessage.Warn(s"Unsupported datatype for ${col.name}: ${col.typeName} (${col.dataType})"))
          .runToFuture(Scheduler.global)
        UnknownInserter(ps, col.dataType, idx, col.name)
    }
  }
}
