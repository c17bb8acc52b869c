/*
 * Gives lazy access to the "Datasets" collection in two forms, a raw MongoDB wrapper and a Codex
 * collection Task, each getting its database from Elixir only on first use.
 */
package ambience.datasets

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object Collections {
  lazy val mongoDB: MongoDB             = Elixir.get[MongoDB]
  lazy val datasets: RichMongoCollection =
    new RichMongoCollection(mongoDB.database.getCollection[Document]("Datasets"))

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val datasetsT: Task[CodexCollection] = codexDB.getCodexCollection("Datasets")
}
