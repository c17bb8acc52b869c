/*
 * Finds and deletes unreferenced upload chunks in MongoDB using a mark-and-sweep flag. getChunkIDs
 * gathers every chunk ID listed by file documents. resetMarkFlags sets markFlag to false on all
 * chunks, markAllChunks sets it to true on the referenced ones, and removeUnmarkedChunks deletes
 * those still false. unsetMarkFlags strips the field afterwards. Removal must follow both the
 * reset and the marking, or referenced chunks are lost.
 */
package ambience.ud.etl.upload

import ambience.etl.ETLRecord
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonArray, BsonDocument}
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Updates}
import org.mongodb.scala.result.DeleteResult

import scala.jdk.CollectionConverters._

object ChunkHelper {

  val True: BsonBoolean = BsonBoolean(true)
  val False: BsonBoolean = BsonBoolean(false)
  lazy val mongodb: MongoDB = Elixir.get[MongoDB]
  lazy val fileCltn: RichMongoCollection = new RichMongoCollection(mongodb.database.getCollection[Document]("UploadDownloadFile"))
  lazy val chunkCltn: RichMongoCollection = new RichMongoCollection(mongodb.database.getCollection[Document]("UploadDownloadChunk"))

  def getChunkIDs(): Task[Set[String]] =
    // Collapses IDs that several file documents share into one set.
    fileCltn.findO().flatMap(getIDs).toListL map { _.toSet }

  def getIDs(doc: ETLRecord): Observable[String] = {
    // A missing chunkIds field yields no IDs, and array elements that are not strings are skipped.
    val reply = doc.get[BsonArray]("chunkIds") map {
      _.getValues.asScala.toList.collect { case s: BsonString => s.getValue }
    } getOrElse List()
    Observable fromIterable reply
  }

  def resetMarkFlags(): Task[Unit] =
    chunkCltn.updateManyT(new BsonDocument, Updates set ("markFlag", False)) map (_ => ())

  def unsetMarkFlags(): Task[Unit] =
    chunkCltn.updateManyT(new BsonDocument, Updates unset "markFlag") map (_ => ())

  def removeUnmarkedChunks(): Task[Long] =
    // Only an explicit false matches, so chunks without the field are kept.
    chunkCltn.deleteManyT(Filters eq("markFlag", False)) map {
      (r:DeleteResult) => r.getDeletedCount
    }

  def markChunks(set: Set[String]): Task[Unit] = {
    val filter = Filters.in("_id", set.toList.map(BsonString(_)) :_*)
    chunkCltn.updateManyT(filter, Updates set ("markFlag", True)) map (_ => ())
  }

  /**
   * Runs one update per set, in order, and an empty list does nothing.
   */
  def markAllChunks(chunkList: List[Set[String]]): Task[Unit] = chunkList match {
    case Nil          => Task.unit
    case head :: tail => markChunks(head) flatMap { _ => markAllChunks(tail) }
  }

}
