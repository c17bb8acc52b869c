package ambience.form

import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}

/** The forms and workflows collections, and the collections of workflow instances (through the workflow module's pools). */
object MongoHelper {
  lazy val formsCltn: RichMongoCollection = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Forms"))

  lazy val workflowsCltn: RichMongoCollection = ambience.workflow.MongoHelper.workflowDB

  def getCollection(database: String, collection: String): RichMongoCollection =
    ambience.workflow.MongoHelper.getCollection(database, collection)
}
