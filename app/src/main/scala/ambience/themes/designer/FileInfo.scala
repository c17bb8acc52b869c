/*
 * Describes a theme file that is either served from a web folder on disk or stored as a database
 * document. Collection.apply turns a BSON document into a Collection, deriving its root, its etag
 * and, for CSS, its minified bytes from the stored path and bytes.
 */
package ambience
package themes
package designer

import ambience.theme.{FileId, FilePath}
import org.mongodb.scala.bson.{BsonBinary, BsonBoolean, BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import java.nio.file.Path

sealed trait FileInfo {
  def path: FilePath
}

object FileInfo {
  final case class WebFolder(path: FilePath, root: String, fsPath: Path)
    extends FileInfo

  final case class Collection(
    id: FileId,
    path: FilePath,
    root: String,
    bytes: Array[Byte],
    inWebFolder: Boolean,
    etag: String,
    updated: Option[Long],
    minifiedBytes: Option[Array[Byte]]) extends FileInfo

  object Collection {

    /**
     * Yields None when any of the four required fields is absent or has another BSON type; only
     * updated is optional.
     */
    def apply(doc: Document): Option[FileInfo.Collection] = for {
      id <- doc.get[BsonString]("_id").map(_.getValue)
      path <- doc.get[BsonString]("path").map(_.getValue)
      bytes <- doc.get[BsonBinary]("bytes").map(_.getData)
      inWebFolder <- doc.get[BsonBoolean]("inWebFolder").map(_.getValue)
    } yield {
      FileInfo.Collection(
        FileId(id),
        FilePath(path),
        DesignerUtil.getRoot(path),
        bytes,
        inWebFolder,
        DBUtil.buildHash(bytes),
        doc.get[BsonDateTime]("updated").map(_.getValue),
        MinifyHelper.minify(path, bytes))
    }
  }
}
