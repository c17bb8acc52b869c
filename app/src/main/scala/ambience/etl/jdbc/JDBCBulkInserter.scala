/*
 * Inserts a stream of ETL records into a JDBC table in batches and lets the user set up the step
 * through a settings panel. build decodes the step settings and hands them to run, which opens a
 * connection, finds the table and calls populateTable. populateTable groups records into batches,
 * and for each batch setupPs binds the rows, the batch run method executes and commits them, and
 * handleFailures sends each row to a success or failure chain. Both the connection and the
 * prepared statement are shared by every batch of one stream, and the counters are updated between
 * batches.
 */
package ambience.etl.jdbc

import java.sql._

import ambience.etl.Builder.Context
import ambience.etl._
import ambience.etl.jdbc.sql.{BasicSQLBuilder, ColumnInserter, JDBCMetadata, JDBCSchema}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonInt64}

import scala.util.Try

object JDBCBulkInserter extends PanelBuilder with LoggingHelper2 {
  val stepType = ETLStepType("jdbc.JDBCBulkInserter")

  final case class Info(
    pool: String = "",
    table: String = "",
    successChainName: String = "",
    failureChainName: String = "",
    batchSize: Int = 100
  )

  lazy val clock = Elixir.get[Clock]

  final case class Result(start: Long, success: Int = 0, failure: Int = 0)

  /**
   * Default settings as JSON; merging the step JSON over them lets a step leave out any field and
   * get that field's default.
   */
  val InfoJson = Info().asJson

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // A decoding failure becomes a BuildError through error(step); a success yields the flow that
    // run(cxt)(info) partially applies.
    json.as[Info].bimap(error(step), info => run(cxt)(info))
  }

  // $COVERAGE-OFF$
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)

    // Falls back to all-default settings when decoding fails, so the panel still renders.
    val info = json.as[Info].toOption.getOrElse(Info())

    for {
      tables <- JDBCInserter.getTables(info.pool)
      allChainChoices <- Helpers.getChainChoices(cxt.user, cxt.chainSetId)
    } yield {
      // Puts an empty choice first, so a chain can be left unset.
      val chainChoices = Panel.SelectChoice("", Json.fromString("")) :: allChainChoices

      val tableChoices = tables.sorted.map(s => Panel.SelectChoice(s, Json.fromString(s)))

      val poolField = PanelItem.select("pool",
        "Database",
        Json.fromString(info.pool),
        JDBCInserter.PoolChoices,
        refreshOnChange = true)

      val tableField = PanelItem.select("table",
        "Table",
        Json.fromString(info.table),
        tableChoices)

      val successChainName = PanelItem.select("successChainName",
        "Success Chain",
        Json.fromString(info.successChainName),
        chainChoices
      )

      val failureChainName = PanelItem.select("failureChainName",
        "Failure Chain",
        Json.fromString(info.failureChainName),
        chainChoices
      )

      val batchSize = PanelItem.integer("batchSize", "Batch Size", info.batchSize)

      Panel(List(poolField, tableField, successChainName, failureChainName,batchSize))
    }
  }
  // $COVERAGE-ON$

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    // Stores the decoded settings as the step JSON, which drops any fields that Info does not
    // have.
    results.as[Info].bimap(err => err.message, info => step.copy(json = info.asJson))
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    ConnectionPool.getPool(info.pool) match {
      case Some(pool) =>
        val from2 = cxt.logStart(from, LogMessage.Info(s"Got JDBC connection to ${ info.pool }"))
        // The connection is opened when run is called, not when the returned stream is subscribed.
        val connection = pool.ds.getConnection
        try {
        // Auto-commit is turned off because each batch is committed, or rolled back, explicitly in
        // the batch run method.
        connection.setAutoCommit(false)
        val md = connection.getMetaData
        JDBCMetadata.getTable(md, pool, info.table) match {
          case Some(table) =>
            populateTable(cxt, info, connection, md, table, from2)
              .guarantee(Task(connection.close()))
          case None =>
            val from3 = cxt.logStart(from2, LogMessage.Warn(s"Can't find table ${ info.table }"))
            from3.guarantee(Task(connection.close()))
        }
        } catch {
          case ex: Throwable =>
            // If setup throws before a stream is returned, the connection is closed and the error
            // is passed on.
            Try(connection.close())
            throw ex
        }
      case None =>
        cxt.logStart(from, LogMessage.Warn(s"Can't find pool ${ info.pool }"))
    }
  }

  def populateTable(
    cxt: Context,
    info: Info,
    connection: Connection,
    md: DatabaseMetaData,
    table: JDBCMetadata.Table,
    from: Observable[ETLRecord]
  ) : Observable[ETLRecord] = {
    val schema: JDBCSchema = JDBCMetadata.getSchema(md, table)

    val dialect = sql.Dialect.defaultDialect
    val sqlBuilder = BasicSQLBuilder(dialect, table, schema)

    // One prepared statement is reused for every batch and is closed only in atEnd.
    val ps = connection.prepareStatement(sqlBuilder.insertString)

    val optSuccessChain = JDBCInserter.buildChain(cxt, info.successChainName)
    val optFailureChain = JDBCInserter.buildChain(cxt, info.failureChainName)

    var successCount  = 0
    var failureCount  = 0
    var startTime     = clock.now

    val inserters = schema.columns.zipWithIndex.map { case (col, idx) =>
      // JDBC parameters are 1-based, so column index 0 binds parameter 1.
      JDBCInserter.getInserter(cxt, ps, idx + 1, col)
    }

    def atStart(t: ETLRecord): Task[Unit] = for {
      // doOnStart runs this on the first record. If no record arrives, startTime keeps the value
      // it got when the flow was built.
      _ <- Task { startTime = clock.now }
      _ <- JDBCInserter.logChainErrorT(cxt, optSuccessChain)
      _ <- JDBCInserter.logChainErrorT(cxt, optFailureChain)
    } yield ()

    // Emits a summary record only when neither chain is available
    def doAtEnd(): Observable[ETLRecord] = {
      if (optSuccessChain.isEmpty && optFailureChain.isEmpty) {
        Observable(
          ETLRecord(
            "successCount" -> BsonInt32(successCount),
            "failureCount" -> BsonInt32(failureCount),
            "elapsedTime" -> BsonInt64(clock.now - startTime)
          )
        )
      } else Observable.empty
    }

    def atEnd(): Observable[ETLRecord] = for {
      // Runs once, after every batch, because it is appended with ++.
      _ <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Successes: $successCount Failures: $failureCount")))
      _ <- Observable.fromTask(Task(Try(ps.close())))
      rec <- doAtEnd()
    } yield rec

    from.
      doOnStart(atStart).
      bufferTumbling(info.batchSize).flatMap { docs =>
      for {
        _             <- Observable.fromTask(setupPs(cxt, ps, inserters, docs))
        failedIndexes <- Observable.fromTask(run(cxt, connection, ps, docs))
        _             <- Observable.fromTask(Task {
          // For 100 records with 3 failed indexes, this adds 97 successes and 3 failures.
          successCount += (docs.size - failedIndexes.size)
          failureCount += failedIndexes.size
        })
        _             <- Observable.fromTask(cxt.logT(LogMessage.Info(s"Successes: $successCount Failures: $failureCount")))
        rec           <- handleFailures(docs, failedIndexes, optSuccessChain.toOption, optFailureChain.toOption)
      } yield rec
    } ++ atEnd()
  }

  def setupPs(cxt: Builder.Context, ps: PreparedStatement, inserters: List[ColumnInserter], docs: Seq[ETLRecord]): Task[Unit] = {
    val docsSize = docs.size
    // Binding happens only after the log task finishes, and it must finish before the batch is
    // executed.
    cxt.logT(LogMessage.Info(s"Processing: $docsSize records")).map { _ =>
      docs foreach { doc =>
        // Parameters are cleared for each row so that no value from an earlier row is left behind.
        ps.clearParameters()
        inserters foreach { inserter => inserter(doc) }
        ps.addBatch()
      }
    }
  }

  /**
   * The batch is executed and committed as soon as this method is called, which lets the try catch
   * driver errors. The returned Task only logs the result and yields the failed positions.
   */
  def run(cxt: Builder.Context, connection: Connection, ps: PreparedStatement, docs: Seq[ETLRecord]): Task[Vector[Int]] = {
    try {
      ps.executeBatch()
      connection.commit()
      cxt.logT(LogMessage.Info("Batch completed")).as(Vector.empty)
    } catch {
      case ex: BatchUpdateException =>
        // Keep the rows of this batch that did succeed.
        val committed = Try(connection.commit()).isSuccess
        if (!committed) Try(connection.rollback())
        for {
          _ <- cxt.logT(LogMessage.ErrorEx(s"Batch error: $ex", ex))
        } yield {
          // If that commit failed, the batch was rolled back and every row counts as failed.
          // Otherwise entries reported as EXECUTE_FAILED count as failures, as do positions the
          // driver leaves out of the array, since those rows were never executed; other codes
          // succeed.
          val counts = ex.getUpdateCounts
          if (!committed) docs.indices.toVector
          else counts.toVector.zipWithIndex.flatMap { case (code, idx) =>
            if (code == Statement.EXECUTE_FAILED) Some(idx) else None
          } ++ (counts.length until docs.size)
        }
      case ex: SQLException =>
        // treat the whole batch as failed
        cxt.logT(LogMessage.ErrorEx(s"Unexpected SQL error: $ex", ex)).map { _ =>
          // Every index is returned, so all rows of the batch count as failed.
          docs.indices.toVector
        }
    }
  }

  def handleFailures(docs: Seq[ETLRecord],
    failedIndexes: Vector[Int],
    optSuccessChain: Option[BsonFlow],
    optFailureChain: Option[BsonFlow]): Observable[ETLRecord] = {
    // The failed indexes are turned into a set so that each lookup per record is quick.
    val failedSet = failedIndexes.toSet
    if (!optSuccessChain.nonEmpty && !optFailureChain.nonEmpty) {
      Observable.empty
    } else {
      // Each record goes, with its batch index, to either the failure chain or the success chain.
      // The chains' outputs are joined in record order.
      Observable.fromIterable(docs.zipWithIndex) flatMap { case (doc, idx) =>
        if (failedSet.contains(idx)) {
          optFailureChain match {
            case Some(chain) =>
              chain(Observable(doc))
            case None        =>
              // A failed record is dropped when no failure chain is set.
              Observable.empty
          }
        } else {
          optSuccessChain match {
            case Some(chain) =>
              chain(Observable(doc))
            case None        =>
              // A successful record is dropped when no success chain is set.
              Observable.empty
          }
        }
      }
    }
  }
}
