/*
 * Stores uploaded file contents as chunks in a chunk database and keeps each upload's metadata as
 * JSON through a UDManager, linked by the list of chunk ids. Writing stores the chunks first and
 * then saves a record that lists their ids. Reading, streaming and file info all take those ids
 * from the record's "chunkIds" field. Deleting looks the record up by category and name, removes
 * its chunks, and only then deletes the record permanently.
 */
package ambience.ud.store

import ambience.arch.{TELM, TELMU, TRUnit}
import ambience.chunk.ChunkAPI.ChunkId
import ambience.chunk.ChunkDB
import ambience.module.UserDB.User
import ambience.ud.UDManager
import ambience.ud.UploadModule.UploadInfo
import ambience.ud.store.Store.FileInfo
import com.alvator.arch.DataBytes
import com.alvator.arch.LogMessage.Error
import com.alvator.arch.LogMessage.ErrorEx
import com.alvator.arch.LoggingHelper2
import io.circe.Json
import io.circe.syntax._
import java.io.OutputStream
import monix.eval.Task
import org.bson.BsonArray
import org.mongodb.scala.bson.{BsonString, Document}
import org.mongodb.scala.model.Filters._
import scala.jdk.CollectionConverters._

class UDStore(chunkDB: ChunkDB) extends Store with LoggingHelper2 {

  import ambience.ud.store.UDUploadAPI._

  override def write(
      user: User,
      manager: UDManager,
      info: UploadInfo
  ): TELM[Json] =
    for {
      // The chunks are written before the record is saved, because the record needs the ids that
      // this write returns.
      chunks <- chunkDB.write(info.bytes.observable)
      res <- manager.save(user, toFileUpload(info, chunks).asJson)
    } yield res

  override def delete(
      user: User,
      manager: UDManager,
      overwrite: Boolean,
      category: String,
      name: String
  ): TELMU =
    manager
      .getByCategoryName(category, name)
      .flatMap {
        case Some(doc) =>
          val ids =
            // Ids are wrapped as BSON strings so the in filter can match them against the chunks'
            // _id values.
            getChunkIdsFromDoc(doc).map(id => BsonString(id.value))
          chunkDB.chunks
            .deleteManyT(in("_id", ids: _*))
            .flatMap(res =>
              logInfo(s"Deleted ${res.getDeletedCount} chunks") >> manager
                .permanentDelete(user, category, name)
            )
            .onErrorRecover { case ex: Throwable =>
              // A failed chunk deletion becomes a Left, and the record is not deleted.
              Left(ErrorEx(s"Problem deleting chunks ids:$ids, ${ex.getMessage}", ex))
            }

        case None =>
          // With overwrite set, a missing record counts as success, since there is nothing to
          // replace.
          if (overwrite) TRUnit
          else {
            log.error(s"Problem with deleting upload with category name ${category}_$name")
            Task.now(Left(Error(s"Problem with deleting" +
              s" upload with category name ${category}_$name")))
          }
      }
      .onErrorRecover { case ex =>
        log.error("onErrorRecover " + ex)
        Left(ErrorEx("onErrorRecover writing to store " + ex.getMessage, ex))
      }

  override def read(user: User, json: Json): Task[DataBytes] = {

    val optIds = getChunkIds(json)
    optIds match {
      case Some(ids) => Task(DataBytes(chunkDB.read(ids).map(_.bytes)))
      case None =>
        log.error("ChunkIds not found")
        // A record without a usable chunkIds array reads as empty bytes, not as an error.
        Task.now(DataBytes.empty)
    }

  }

  override def readToOutputStream(json: Json, os: OutputStream): Task[Unit] = {

    val optIds = getChunkIds(json)
    optIds match {
      case Some(ids) => chunkDB.readToOutputStream(ids, os)
      case None =>
        log.error("ChunkIds not found")
        Task.unit
    }

  }

  override def getFileInfo(json: Json): Option[FileInfo] = {

    val optIds = getChunkIds(json)
    optIds match {
      case Some(ids) =>
        for {
          name <- StoreUtil.getFileName(json)
          contentType <- StoreUtil.getContentType(json)
        } yield FileInfo(name, contentType, StoreUtil.getDigest(ids.map(_.value).mkString("|")))
      case None =>
        None
    }

  }

  private def toFileUpload(info: UploadInfo, chunkIds: List[ChunkId]) =
    FileUpload(
      info.name,
      info.description,
      info.category,
      info.optContentType.getOrElse("application/octet-stream"),
      Access(info.roles),
      chunkIds.map(_.value),
      info.length.toInt
    )

  private def getChunkIds(json: Json): Option[List[ChunkId]] =
    // This is None when chunkIds is missing or not an array; elements that are not strings are
    // dropped.
    json.hcursor.downField("chunkIds").values.map(_.flatMap(_.asString)).map(_.map(ChunkId(_)).toList)

  private def getChunkIdsFromDoc(doc: Document): List[ChunkId] =
    doc
      .get[BsonArray]("chunkIds")
      .map(
        _.listIterator.asScala
          .collect {
            // Elements that are not strings are skipped, and a missing field gives Nil.
            case id: BsonString => ChunkId(id.getValue)
          }
          .toList
      )
      .getOrElse(Nil)

}
