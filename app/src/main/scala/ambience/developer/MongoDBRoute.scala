/*
 * Exposes MongoDB administration over HTTP as a list of Gravity routes, every one gated by
 * withModUser with the "developer" module. Each POST route decodes its JSON body into a request
 * case class through withEntity. The decoded value goes to CollectionManagement, IndexManagement
 * or query helpers such as runQuery. Results come back either as JSON or as raw BSON bytes. A body
 * that fails to decode becomes BadRequestHandler before any database call, while the download
 * route reads form fields instead of JSON.
 */
package ambience
package developer

import com.alvator.arch.{DataBytes, LoggingHelper2, Elixir}

import io.circe._
import io.circe.generic.auto._
import io.circe.syntax._
import com.alvator.gravity._
import Gravity._

import com.alvator.mongodb.MongoDB

import CollectionManagement._
import IndexManagement._
import Header._
import ambience.module.UserDB.User
import ambience.gravity._
import ambience.module.RouteHelper

object MongoDBRoute extends LoggingHelper2
{
  /**
   * Resolved from Elixir on first access, so Elixir must be able to supply a MongoDB by the time
   * mongodb-config is first served; only mongoDBConfig uses it.
   */
  lazy val mongoDB = Elixir.get[MongoDB]

  import GravityRoute._
  import GravityHelper._
  import RouteHelper._

  /**
   * Only mongodb-config is registered as GET here; every other entry goes through post, so all
   * routes share the same "developer" check.
   */
  lazy val routes = List (
    path(GET, "mongodb-config", withModUser ("developer", mongoDBConfig)),

    post("copy-collection",        copyCollection),
    post("copy-index",             copyIndex),
    post("create-database",        createDatabase),
    post("create-document",        createDocument),
    post("create-index",           createIndex),
    post("edit-index",             editIndex),
    post("drop-collection",        dropCollection),
    post("drop-collection-retain-indexes", dropCollectionRetainIndexes),
    post("drop-documents",         dropDocuments),
    post("drop-index",             dropIndex),
    post("edit-document",          editDocument),
    post("find-documents",         findDocuments),
    post("find-first-document",    findFirstDocument),
    post("get-field-names",        getFieldNames),
    post("load-indexes",           loadIndexes),
    post("mongodb-collection",     mongoDBCollection),
    post("mongodb-download",       mongoDBDownload),
    post("mongodb-query",          mongoDBQuery),
    post("mongodb-query-record-count", mongoDBQueryRecordCount),
    post("mongodb-query-sorted",   mongoDBQuerySorted),
    post("rename-collection",      renameCollection)
  )

  def mongoDBConfig (user: User): Handler =
    _ => buildConfig (mongoDB) map (GravityResponse.json (_))

  /**
   * Binds the path to POST and wraps fn in the "developer" gate; fn receives the User that
   * withModUser supplies.
   */
  def post (path: String, fn: User => Handler) = GravityRoute.path (POST, path, withModUser ("developer", fn))

  /**
   * Reads the body through withJsonBody and decodes it with the implicit circe Decoder, which
   * generic.auto derives for the case classes used here. On a Left, the error is logged at warn
   * and BadRequestHandler is returned, so fn never runs; for example, {"dbName":"a"} sent as
   * DbAndCollection lacks cltnName and is rejected.
   */
  def withEntity [T] (fn: T => Handler)(implicit decoder: Decoder[T]): Handler =
    withJsonBody { json =>
      json.as [T] match {
        case Right (value) => fn (value)
        case Left (err)    => log.warn (s"Can't decode json: $err"); BadRequestHandler
      }
    }

  /**
   * Body shape shared by the drop, field-name and load-index routes; both names are required for
   * decoding to succeed.
   */
  final case class DbAndCollection (dbName: String, cltnName: String)

  def copyCollection (user: User): Handler =
    withEntity [CollectionCopy] (c => _ => CollectionManagement.copyCltn (c))

  def copyIndex (user: User): Handler =
    withEntity [IndexCopy] (c => _ => IndexManagement.copyIndex (c))

  def createDatabase (user: User): Handler =
    withEntity [CreateDatabase] (c => _ => CollectionManagement.createDatabase (c))

  def createDocument (user: User) =
    withEntity [CreateDocument] (c => _ => CollectionManagement.createDocument (c))

  def createIndex (user: User) =
    withEntity [CreateIndexRequest] (c => _ => IndexManagement.createIndex (c))

  def editIndex (user: User) =
    withEntity [EditIndexRequest] {
      // Logs both rows as compact JSON before the change, then passes the new row first and the
      // old row second; swapping them would reverse the edit.
      eiReq => _ => {
        val newCI = eiReq.newIndexRow
        log.info (s"New CreateIndexRequest is ${newCI.asJson.noSpaces}")
        val oldCI = eiReq.oldIndexRow
        log.info (s"Old CreateIndexRequest is ${oldCI.asJson.noSpaces}")
        IndexManagement.editIndex (newCI, oldCI)
      }
    }

  def dropCollection (user: User) =
    withEntity [DbAndCollection] (c => _ => CollectionManagement.dropCltn (c))

  def dropCollectionRetainIndexes (user: User) =
    withEntity [DbAndCollection] (c => _ => CollectionManagement.dropCltnRetainIdx (c))

  def dropDocuments (user: User) =
    withEntity [DocIds] (c => _ => CollectionManagement.dropDocs (c))

  def dropIndex (user: User) =
    withEntity [IndexDrop] (c => _ => IndexManagement.dropIndex (c))

  def editDocument (user: User) =
    withEntity [EditDocument] (c => _ => CollectionManagement.editDocument (c))

  def findDocuments (user: User) = 
    withEntity [DocIds] (c => _ => findDocs (c) map (GravityResponse.json (_)))

  def findFirstDocument (user: User) =
    withEntity [DatabaseCollection] (c => _ => findFirstDoc (c) map (GravityResponse.json (_)))

  def getFieldNames (user: User) =
    // Only the two names are passed on, and the field-name result is returned as JSON.
    withEntity [DbAndCollection](c => _ => CollectionManagement.getFieldNames (c.dbName, c.cltnName) map (GravityResponse.json (_)))

  def loadIndexes (user: User): Handler =
    withEntity [DbAndCollection] {
      c => _ => IndexManagement.loadIndexes (c.dbName, c.cltnName) map (GravityResponse.json (_))
    }

  def mongoDBCollection (user: User): Handler =
    withEntity [Database] (c => _ => loadMongoDBCltn (c) map (GravityResponse.json (_)))

  def mongoDBDownload (user: User): Handler =
    // Reads two nested groups of form fields, five then three, and parses skip, limit and
    // ascending from their string form.
    formItems ("dbName", "cltnName", "query", "skip", "limit") {
      (dbName, cltnName, query, skip, limit) =>
        formItems ("ascending", "columnName", "mime-type") {
          (ascending, columnName, mimeType) => _ =>
            // a limit of 0 means no limit
            if (limit.toInt == 0) {
              val dbQuery = MongoDBQuerySorted (dbName, cltnName, query, skip.toInt, None, ascending.toBoolean, columnName)
              doDownload (dbQuery, mimeType) 
            }
            else {
              // A nonzero limit is kept; limit "50" with skip "100" yields Some(50) and skip 100
              // in the sorted query.
              val dbQuery = MongoDBQuerySorted (dbName, cltnName, query, skip.toInt, Some (limit.toInt), ascending.toBoolean, columnName)
              doDownload (dbQuery, mimeType) 
            }
        }
    }

  def mongoDBQuery (user: User): Handler =
    // The user is forwarded to runQuery, and the result bytes are sent as application/bson rather
    // than JSON.
    withEntity [MongoDBQuery] (q => _ => runQuery (user, q) map (bsonResponse))

  def mongoDBQueryRecordCount (user: User): Handler =
    // The count is encoded with circe's asJson before being wrapped in a JSON response.
    withEntity [MongoDBQuery] (q => _ => runQueryRecordCount (user, q) map { rc => GravityResponse.json (rc.asJson) })

  def mongoDBQuerySorted (user: User): Handler =
    withEntity [MongoDBQuerySorted] (q => _ => runQuerySorted (user, q) map (bsonResponse))

  def renameCollection (user: User): Handler =
    withEntity [CollectionNames] (c => _ => CollectionManagement.renameCltn (c))

  /**
   * Built once and reused as the header set of every bsonResponse.
   */
  val BsonType = Headers (Header.ContentType ("application/bson"))

  /**
   * Wraps the BSON bytes in DataBytes as they are, without decoding, so the client must parse BSON
   * itself.
   */
  def bsonResponse (bson: Array [Byte]): GravityResponse =
  {
    val bytes = DataBytes (bson)
    GravityResponse (
      headers = BsonType,
      body    = bytes
    )
  }
}
