/*
 * Looks up a dataset document by its name field in the datasets collection and returns the
 * document itself, a collection handle or a database name, each in a Task. Each lookup uses only
 * the first matching document.
 */
package ambience.recordeditor.editor

import ambience.module.AmbienceDB._
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

object DatasetIntegration {

  lazy val dataCltn = REUtil.datasetsCltn

  def dataset(datasetName: String): Task[Option[Document]] = {
    // Only this lookup also requires NotDeleted and IsEnabled; the two lookups below match on name
    // alone.
    val filters = Filters.and(NotDeleted, IsEnabled, Filters.eq("name", datasetName))
    dataCltn.findO(filters).firstOptionL
  }

  def getCollectionByDatasetName(datasetName: String): Task[Either[String, RichMongoCollection]] = {
    val datasetFilter = Filters.eq("name", BsonString(datasetName))
    dataCltn.findO(datasetFilter).firstOptionL.map { d =>
      val selectedCltn: Option[RichMongoCollection] = d map {(e: Document) =>
        val dbName  = e.get[BsonString]("database").map(_.getValue).getOrElse("")
        val colName = e.get[BsonString]("collection").map(_.getValue).getOrElse("")
        REUtil.getCollection(dbName, colName)
      }
      // Left comes only when no dataset matches; a matched document missing either field still
      // yields Right, with an empty string passed for that name.
      selectedCltn.toRight(left = "Dataset not found: " + datasetName)
    }
  }

  def getDatabaseName(datasetName: String): Task[Either[String, String]] = {
    val dataset = Filters.eq("name", BsonString(datasetName))
    dataCltn.findO(dataset).firstOptionL map {resp =>
      val name = resp.flatMap(_.get[BsonString]("database").map(_.getValue))
      name.toRight(left = "Database name for collection " + datasetName + " is not found")
    }
  }

}
