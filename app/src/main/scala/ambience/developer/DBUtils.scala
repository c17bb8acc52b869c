/*
 * Helpers that fetch a database, a raw Document collection or a RichMongoCollection wrapper by
 * name. Each one goes through DBAccess.getDatabase, so the same access check applies.
 */
package ambience
package developer

//======================================================================================================================
import com.alvator.mongodb.RichMongoCollection
import org.mongodb.scala.{MongoDatabase => MDB, MongoCollection => MCltn}
import org.mongodb.scala.bson.collection.immutable.Document
//======================================================================================================================

//======================================================================================================================
object DBUtils {
  def getDatabase(dbName: String): MDB =
    DBAccess.getDatabase(dbName)

  /**
   * A disallowed database name throws before any collection lookup is attempted.
   */
  def getCollection(dbName: String, cltnName: String): MCltn[Document] =
    DBAccess.getDatabase(dbName)
      .getCollection(cltnName)

  def getRichCollection(dbName: String, cltnName: String): RichMongoCollection =
    new RichMongoCollection(DBAccess.getDatabase(dbName)
      .getCollection(cltnName))
}
