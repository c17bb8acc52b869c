package ambience.ud.store

import java.io.OutputStream

import scala.util.Try

import ambience.api.BinaryStore.LocationId
import ambience.arch.{RUnit, TELM, TELMU}
import ambience.module.UserDB.User
import ambience.ud.{UDChunkDB, UDManager}
import ambience.ud.UploadModule.UploadInfo
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.mongodb.MongoDB
import com.typesafe.config.Config
import io.circe.Json
import monix.eval.Task

/**
 * Where the bytes of uploaded files go: the upload record (UDManager) keeps what the store needs to
 * find them again.
 */
trait Store { this: LoggingHelper2 =>
  def write(user: User, manager: UDManager, info: UploadInfo): TELM[Json]

  def delete(user: User, manager: UDManager, overwrite: Boolean, category: String, name: String): TELMU

  def read(user: User, json: Json): Task[DataBytes]

  def readToOutputStream(json: Json, os: OutputStream): Task[Unit]

  def getFileInfo(json: Json): Option[Store.FileInfo]

  def logInfo(msg: => String): TELMU = Task { log.info(msg); RUnit }
}

object Store extends LoggingHelper2 {
  /** A stored file: its name, content type and a digest of where it is stored (the entity tag). */
  final case class FileInfo(filename: String, contentType: String, digest: String)

  /**
   * The configured store: with `ambience.modules.upload.binary-store` naming a binary store location,
   * files go there and files uploaded before are still read from the chunks; otherwise chunks in
   * MongoDB (UploadDownloadChunk).
   */
  def apply(): Store = {
    val chunks = new UDStore(new UDChunkDB(Elixir.get[MongoDB]))
    Try(Elixir.get[Config].getString("ambience.modules.upload.binary-store")).toOption.filter(_.nonEmpty) match {
      case Some(location) =>
        new StoreWithReadFallback {
          val store    = new BinStore(LocationId(location))
          val fallback = chunks
        }
      case None => chunks
    }
  }

  /** The store the ETL steps read uploads from. */
  lazy val etl: Store = apply()
}
