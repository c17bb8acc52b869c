/*
 * Parses an uploaded BSON file into records and writes them to the context's temporary collection,
 * returning how many were written. runImpl tries a single document holding a "records" array
 * first, then reads the bytes as back-to-back documents. Exceptions thrown while parsing become a
 * Left carrying the message.
 */
package ambience.ie.importdata.store

import ambience.ie.importdata.StoreDataHandler
import ambience.ie.importdata.StoreDataHandler.{Context, StoreResult, Success}
import com.alvator.mongodb.BsonUtils
import monix.eval.Task
import org.bson.codecs.{BsonDocumentCodec, DecoderContext}
import org.bson.io.ByteBufferBsonInput
import org.bson.{BsonArray, BsonBinaryReader, BsonDocument, ByteBuf, ByteBufNIO}
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.ByteBuffer
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success => Win, Try}

object BSONStore extends StoreDataHandler {

  def runImpl(cxt: Context): Task[Either[String, StoreResult]] = {
    log.info("Storing BSON to temp collection " + cxt.tempCltnName)
    try {
      val bytes   = cxt.file.data.bytes
      // The "records" layout goes first: a wrapper document would also decode as a sequence of one
      // document, which would yield the wrapper instead of its records.
      val records = recordsInDocument(bytes) orElse recordsInArray(bytes) getOrElse {
        throw new RuntimeException(s"Can't infer bson structure")
      }
      val docs    = records map (rec => Document(rec.asDocument()))
      importDB.writeTempData(cxt.tempCltnName, cxt.user, docs) map { totalWritten => Right(Success(totalWritten)) }
    } catch {
      case ex: Exception =>
        Task.now(Left("BSON Import Failed: " + ex.getMessage))
    }
  }

  // Expected structure - single document with single array holding all records
  def recordsInDocument(bytes: Array[Byte]): Option[List[BsonDocument]] =
    Try {
      val doc = BsonUtils.fromByteArray(bytes)
      // A missing "records" field gives None; array elements that are not documents are dropped.
      doc.get[BsonArray]("records") map {
        arr => arr.getValues.asScala.toList collect { case doc: BsonDocument => doc }
      }
    } match {
      // Parse failures become None so runImpl falls back to the other layout.
      case Failure(_) => None
      case Win(recs) => recs
    }

  // Expected structure - concatenated sequence of bson documents
  def recordsInArray(bytes: Array[Byte]): Option[List[BsonDocument]] = {
    val documentCodec   = new BsonDocumentCodec()
    val buffer: ListBuffer[BsonDocument] = ListBuffer()
    val holder: ByteBuf = new ByteBufNIO(ByteBuffer.wrap(bytes))

    var pos = 0L
    // Each pass wraps the same shared buffer, so decoding resumes where the last document ended.
    // Empty input yields Some(Nil), and a truncated document throws into runImpl's catch.
    while (pos < bytes.length) {
      val input   = new ByteBufferBsonInput(holder)
      val context = DecoderContext.builder.build
      val reader  = new BsonBinaryReader(input)
      buffer += documentCodec.decode(reader, context)
      pos = input.getPosition
    }
    holder.release()
    log.info(s"loaded ${buffer.length} bson records from array")
    Some(buffer.toList)
  }
}
