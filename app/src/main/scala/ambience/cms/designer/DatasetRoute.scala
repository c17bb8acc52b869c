/*
 * Serves the designer's dataset list as JSON. The handler queries the Datasets collection for
 * MongoDB-type datasets that are not deleted and are enabled, converts each document with
 * buildDatasetDefinition and replies with the resulting array.
 */
package ambience.cms.designer

import ambience.cms.DatasetDefinition
import ambience.module.AmbienceDB._
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.gravity.{Gravity, GravityResponse}
import com.alvator.mongodb.MongoDB
import com.alvator.mongodb.RichMongoCollection
import io.circe.generic.auto._
import io.circe.syntax._
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters.{and, eq => mEq}

object DatasetRoute {
  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  /**
   * Lazy, so the MongoDB instance is fetched from Elixir on first use rather than when the object
   * initialises.
   */
  lazy val cltn = new RichMongoCollection(mongoDB.database.getCollection[Document]("Datasets"))

  def getDatasets(user: User): Gravity.Handler =
    _ => {
      val isMongo: Bson = mEq("datasetType", BsonString("MongoDB"))
      val filter: Bson  = and(NotDeleted, IsEnabled, isMongo)

      cltn.findO(filter).toListL map {
        case docs =>
          val dds = docs flatMap buildDatasetDefinition

          GravityResponse.json(dds.asJson)
      }
    }

  def buildDatasetDefinition(doc: Document): Option[DatasetDefinition] = {
    // A document lacking a string name yields None, and getDatasets's flatMap then silently drops
    // it.
    for { name <- doc.get[BsonString]("name") map (_.getValue) } yield {
      DatasetDefinition(name)
    }
  }
}
