/*
 * Infers a data schema for a named collection by passing up to 100000 of its documents through a
 * CollectionFieldAnalysis, and logs the elapsed time.
 */
package ambience.ie
package exportdata

import ambience.ie.db.ExportDB
import com.alvator.arch.Elixir
import com.alvator.coredata.Data.Schema
import com.alvator.coredata.Data
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import com.alvator.arch._
import monix.eval.Task
import monix.execution.Scheduler

object InferSchema extends LoggingHelperT {

  implicit val scheduler: Scheduler = Scheduler.global

  val limit: Int = 100000

  val jsonDB: ExportDB = Elixir.get[ExportDB]

  def apply(uuid: String, database: String, collection: String):Task[Data.Schema] =
    for {
      start <- Task.now(System.currentTimeMillis())
      _ <- log.infoT(s"""[$uuid] Inferring Schema""")
      optCltn <- getCollection(database, collection)
      // An unknown database name yields an empty schema rather than a failure.
      result <- optCltn.map(cltn => run(cltn)).getOrElse(Task.now(Schema(List())))
      _ <- log.infoT(s"""[$uuid] InferSchema completed. Elapsed time: ${System.currentTimeMillis() - start}ms""")
    } yield result

  def getCollection(database: String, collection: String): Task[Option[RichMongoCollection]] = {
    Task {
      // The database lookup happens only when the Task is run, not when it is built.
      val optDb = jsonDB.DatabaseMap.get(database)
      optDb.map { db =>
        new RichMongoCollection(db.getCollection(collection))
      }
    }
  }

  def run(cltn: RichMongoCollection): Task[Data.Schema] = {
    val analysis = new CollectionFieldAnalysis(jsonDB.ChoicesLimit)

    // Each document is folded into the same analysis, and firstL then takes the single folded
    // result from which the schema is built.
    cltn.findO(FindOptions.limit(limit))
      .foldLeft(analysis)((a, b) => a.add(b.toBsonDocument))
      .firstL.map(_.results())
  }

}
