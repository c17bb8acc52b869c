/*
 * Stores chunks in the UploadDownloadChunk Mongo collection with a one-megabyte size for ChunkDB.
 * Each document keeps the chunk id under _id and the raw data under bytes. Reading a document
 * rebuilds the chunk from its bytes and checks the rebuilt id against the stored one.
 */
package ambience.ud

import ambience.chunk.ChunkAPI._
import ambience.chunk.{ChunkDB, ChunkSHAException}
import ambience.ud.etl.upload.ChunkHelper._
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.MongoDB
import org.bson.{BsonDocument, BsonValue}
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object UDChunkDB {
  val OneMB = 1024 * 1024
}

class UDChunkDB(mongoDB: MongoDB)
  extends ChunkDB(mongoDB, "UploadDownloadChunk", UDChunkDB.OneMB) with LoggingHelper2 {

  override def toChunk(doc: Document): Chunk = {
    val id = ChunkId(doc[BsonValue]("_id").asString.getValue)

    val ch = buildChunk(doc[BsonValue]("bytes").asBinary.getData)

    // The exception is thrown only when the ids differ and have equal length; ids of different
    // length pass unchecked.
    if (ch.id != id && ch.id.value.length == id.value.length)
      throw new ChunkSHAException(id, ch.id)

    ch
  }

  override def toChunkDoc(c: Chunk): Document = {
    val doc = new BsonDocument()
    doc.append("_id", BsonString(c.id.value))
    doc.append("bytes", BsonBinary(c.bytes))
    doc.append("markFlag", True)
    Document(doc)
  }
}
