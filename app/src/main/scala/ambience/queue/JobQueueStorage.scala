package ambience.queue

import ambience.api.ReportEngine.{Error, Metadata, Report, Result}
import com.alvator.arch.{DataBytes, MimeType}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBinary, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** A rendered report as a queue job's reply document, and back. */
object JobQueueStorage {

  def reportToBson(report: Report): Task[Document] = Task {
    Document(
      "filename" -> BsonString(report.metadata.filename),
      "length"   -> BsonInt64(report.metadata.length),
      "mimeType" -> BsonString(report.metadata.mimeType.value),
      "bytes"    -> BsonBinary(report.bytes.bytes))
  }

  /** The report of a reply; a reply without bytes, or holding an "error", is an Error. */
  def reportFromBson(reply: Document): Task[Result] = Task {
    (reply.get[BsonString]("error"), reply.get[BsonBinary]("bytes")) match {
      case (Some(err), _) => Left(Error(err.getValue, reply))
      case (None, Some(bin)) =>
        val bytes    = bin.getData
        val filename = reply.get[BsonString]("filename").map(_.getValue).getOrElse("")
        val mimeType = MimeType(reply.get[BsonString]("mimeType").map(_.getValue).getOrElse(""))
        Right(Report(Metadata(filename, bytes.length.toLong, mimeType), DataBytes(bytes)))
      case (None, None) => Left(Error("No report in the reply", reply))
    }
  }
}
