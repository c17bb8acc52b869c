/*
 * Loads ETL chain sets a user may access, and runs chains into throwaway collections. getChainSet
 * matches the ChainSets collection on the user's access filter plus the name, then decodes the
 * first hit. writeToTemp runs a chain from one seed document and writes the output to a temp
 * collection named by a fresh UUID, which it returns. dropTemp removes that collection when given
 * the same UUID.
 */
package ambience.datasets

import java.util.UUID

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainSpec
import ambience.etl.{BsonToTryChainSet, ETLChainSet}
import ambience.framework.URFilter2
import ambience.module.UserDB.User
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.{BsonTransform, MongoDB, RichMongoCollection}
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Filters

class ETLHelper(val datasetsModule: DatasetsModule, val chainAPI: ChainRunner, val mongoDB: MongoDB) extends LoggingHelper2 {
  lazy val chainsetsCltn: RichMongoCollection = new RichMongoCollection(mongoDB.database.getCollection("ChainSets"))

  def getChainSet(user: User, chainSetName: String): Task[ETLChainSet] = {
    import org.mongodb.scala.bson.BsonString

    val tOptCS = for {
      filter <- URFilter2.getAccessFilter(user)
      optDoc <- chainsetsCltn.findO(Filters.and(filter, Filters.eq("name", BsonString(chainSetName)))).firstOptionL
    } yield {
      optDoc.flatMap { doc =>
        val bson = BsonTransform.toJson(doc.toBsonDocument)
        // A stored document that fails to decode becomes None here, so it raises the same "Can't
        // load" error as a missing one.
        BsonToTryChainSet.fromJson(bson).toOption
      }
    }

    tOptCS.flatMap {
      case Some(cs) => Task.now(cs)
      case None     => Task.raiseError(new RuntimeException(s"Can't load chainset $chainSetName"))
    }
  }

  def writeToTemp(user: User, chainSpec: ChainSpec, initJson: Json): Task[String] = {
    val uuid     = UUID.randomUUID().toString
    val tempCltn = new RichMongoCollection(mongoDB.temp.getCollection(uuid))
    val initDoc = Document(initJson.noSpaces)
    // Each batch of up to 1000 output documents is sent in one insert. The UUID is returned only
    // after the stream completes, and nothing here drops the collection if the run fails.
    chainAPI
      .runChain(user, chainSpec, Observable.now(initDoc))
      .bufferTumbling(1000)
      .mapEval(docs => tempCltn.insertManyT(docs))
      .completedL
      .as(uuid)
  }

  def dropTemp(user: User, uuid: String): Task[Unit] = {
    new RichMongoCollection(mongoDB.temp.getCollection(uuid)).dropT()
  }

}
