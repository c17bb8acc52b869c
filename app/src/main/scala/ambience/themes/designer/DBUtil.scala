package ambience
package themes
package designer

import ambience.theme.{FileId, FilePath, ThemeId}
import com.alvator.codex.{CodexFilter, CodexUpdate}
import com.alvator.webserver.ETag
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import org.bson.{BsonBinary, BsonDateTime, BsonDocument}

import java.util.{Calendar, UUID}
import java.nio.file.Path

object DBUtil {

  /**
   * deleteAction appends this and undeleteAction strips it, so both must use the same value for a
   * rename to be reversible.
   */
  val DeleteSuffix: String = "-deleted"

  def newId(): FileId = FileId(UUID.randomUUID().toString)

  def now(): Long = Calendar.getInstance.getTimeInMillis

  def withFileId(id: FileId): CodexFilter = withId(id.value)

  def withFileIds(ids: Set[FileId]): CodexFilter =
    // Each id is wrapped as a BSON string, so the filter matches any document whose _id is one of
    // the given values.
    CodexFilter.In("_id", ids.map(_.value).map(BsonString.apply))

  def withThemeId(id: ThemeId): CodexFilter = withId(id)

  def withThemeThemeId(id: ThemeId): CodexFilter = CodexFilter.Eq("themeId", BsonString(id))

  def withId(id: String): CodexFilter = CodexFilter.Eq("_id", BsonString(id))

  def active(): CodexFilter =
    // Both flags must equal true for a document to match.
    CodexFilter.And(
      CodexFilter.Eq("active", BsonBoolean(true)),
      CodexFilter.Eq("enabled", BsonBoolean(true))
    )

  def buildHash(bytes: Array[Byte]): String = ETag.computeETag(bytes)

  // Marks a field as deleted by renaming it with the delete suffix
  def deleteAction(uniqueKey: String): CodexUpdate =
    CodexUpdate.Rename(uniqueKey, uniqueKey + DeleteSuffix)

  /**
   * Reverses deleteAction, so for example "logo-deleted" is renamed back to "logo".
   */
  def undeleteAction(uniqueKey: String): CodexUpdate =
    CodexUpdate.Rename(uniqueKey + DeleteSuffix, uniqueKey)

  def withPath(path: FilePath): CodexFilter =
    CodexFilter.Eq("path", BsonString(path.value))

  def toDoc(themeId: ThemeId, path: Path, inWebFolder: Boolean): Document = {
    val relativePath = FileHelper.normalisePath(FileHelper.toRelativePath(path).toString)
    toDoc(themeId, newId(), FilePath(relativePath), FileHelper.readBytes(path), inWebFolder, None)
  }

  def toDoc(
    themeId: ThemeId,
    id: FileId,
    path: FilePath,
    bytes: Array[Byte],
    inWebFolder: Boolean,
    updated: Option[Long]
  ): Document = {
    val doc: BsonDocument = new BsonDocument()
    doc.append("_id", new BsonString(id.value))
    doc.append("themeId", new BsonString(themeId))
    doc.append("path", new BsonString(FileHelper.normalisePath(path.value)))
    doc.append("bytes", new BsonBinary(bytes))
    doc.append("inWebFolder", new BsonBoolean(inWebFolder))
    // The field is written only when a timestamp is given, and the path-based overload passes
    // None, so freshly imported files get no "updated" field.
    updated.foreach { ts => doc.append("updated", new BsonDateTime(ts)) }
    Document(doc)
  }

}
