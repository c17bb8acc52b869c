/*
 * Moves an ETL record's raw bytes into a binary store location, with each step returning
 * EitherT[Task, String, _] so a failure short-circuits as a message. The steps chain: resolve a
 * location, read the record's "bytes" field, wrap them as content with JSON metadata (logged
 * first), then add that content to the location.
 */
package ambience.ocr.etl

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{Content, ContentId, Location, LocationId}
import ambience.etl.ETLRecord
import ambience.etl.Builder.Context
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.FullDataBytes
import com.alvator.arch.LogMessage.Info
import com.alvator.arch.Elixir
import io.circe.Json
import monix.eval.Task
import org.bson.{BsonBinary, BsonString}

object BinaryStoreHelper {

  /**
   * Resolved on first access, so a BinaryStore must be registered with Elixir before getLocation
   * or write runs.
   */
  lazy val binaryStore: BinaryStore = Elixir.get[BinaryStore]

  def getLocation(locId: LocationId): EitherT[Task, String, Location] =
    // A missing location becomes a Left naming the id, not a failed Task.
    EitherT { binaryStore.location(locId).map(_.toRight(s"Location $locId not found")) }

  def write(location: Location, content: Content): EitherT[Task, String, ContentId] =
    // Always yields Right; any error from add surfaces only as a failed Task.
    EitherT { location.add(content).map { id => ContentId(id.value).asRight[String] } }

  def getBytes(doc: ETLRecord): EitherT[Task, String, Array[Byte]] =
    EitherT {
      Task {
        // A record without a "bytes" binary field yields Left.
        doc.get[BsonBinary]("bytes").map { binary => binary.getData }.toRight("No bytes binary field available")
      }
    }

  def buildContent(cxt: Context, doc: ETLRecord, bytes: Array[Byte]): EitherT[Task, String, Content] = {
    val metadata = buildMetadata(doc, bytes)
    EitherT {
      cxt.logT(Info(s"Writing ${metadata.noSpaces}")).map { _ => Content(FullDataBytes(bytes), metadata).asRight[String] }
    }
  }

  def buildMetadata(doc: ETLRecord, bytes: Array[Byte]): Json = {
    val metadata = doc.get[BsonString]("filename").map {_.getValue} match {

      case Some(originalFilename) =>
        // The suffix check is case-sensitive: "scan.TIFF" takes the else branch and uses the
        // record's mimeType or octet-stream.
        if (originalFilename.endsWith(".tiff")) {
          Json.obj(
            "filename" -> Json.fromString(originalFilename),
            "mimeType" -> Json.fromString("image/tiff"),
            "length" -> Json.fromLong(bytes.length.toLong)
          )
        }
        else {
          val mimeType: String = doc.get[BsonString]("mimeType").map { _.getValue }.getOrElse("application/octet-stream")
          Json.obj(
            "filename" -> Json.fromString(originalFilename),
            "mimeType" -> Json.fromString(mimeType),
            "length" -> Json.fromLong(bytes.length.toLong)
          )
        }

      case None =>
        // Without a filename, "unknown" is recorded; length is always the byte count, e.g. 2048
        // bytes gives 2048.
        val mimeType = doc.get[BsonString]("mimeType").map { _.getValue }.getOrElse("application/octet-stream")
        Json.obj(
          "filename" -> Json.fromString("unknown"),
          "mimeType" -> Json.fromString(mimeType),
          "length" -> Json.fromLong(bytes.length.toLong)
        )
    }

    metadata
  }

}
