/*
 * Unpacks an uploaded theme zip, keeps only files that are not directories, Mac metadata or paths
 * climbing above the theme root, and turns each into a BSON document with a fresh file id, the
 * theme id, its relative path, its bytes and whether that path already exists under the web root.
 * Documents are inserted in groups of FileHelper.batchSize through WebDB.batchInsert, and the
 * batches are sequenced into one Task. Any failure is logged and turned into Left, while success
 * yields Right(()).
 */
package ambience.themes.management

import java.io.File

import ambience.module.ProjectConfig
import ambience.theme.{FileId, ThemeId}
import ambience.themes.designer.{FileHelper, WebDB}
import com.alvator.arch.{LoggingHelper2, SyncDataBytes}
import monix.eval.Task
import org.bson.{BsonBinary, BsonBoolean, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class UploadHelper(projectConfig: ProjectConfig) extends LoggingHelper2 {

  def run(zipFile: SyncDataBytes, themeId: ThemeId): Task[Either[String, Unit]] = {
    val files = ThemeZip(zipFile).filter(filter)
    val docs  = files.map(file => toDocument(themeId, FileId(ManagementUtil.newId()), file))
    log.info("inserting " + docs.size + " files")
    // Task.sequence runs these batch tasks one after another, so a failing batch stops the later
    // ones.
    val tasks = docs.grouped(FileHelper.batchSize).map(WebDB.batchInsert(_))

    Task
      .sequence(tasks.toList)
      .map(_ => Right(()))
      .onErrorHandle { ex =>
         log.error("Error inserting data: " + ex, ex)
         Left("Error inserting data")
       }
  }

  def toDocument(themeId: ThemeId, id: FileId, tf: ThemeZip.ThemeFile): Document = {
    val doc: BsonDocument = new BsonDocument()
    doc.append("_id", new BsonString(id))
    doc.append("themeId", new BsonString(themeId))
    doc.append("path", new BsonString(tf.path.toRelativeString))
    doc.append("bytes", new BsonBinary(tf.content))
    doc.append("inWebFolder", new BsonBoolean(inWebFolder(tf)))
    Document(doc)
  }

  def inWebFolder(tf: ThemeZip.ThemeFile): Boolean = new File(projectConfig.WebRootDir, tf.path.toRelativeString).exists()

  def filter(tf: ThemeZip.ThemeFile): Boolean = {
    val p = tf.path.toString
    log.info(p)
    !tf.isDirectory && // ignore directories
       !p.startsWith("/__MACOSX") && // ignore mac metadata
       !p.endsWith(".DS_Store") && // ignore mac storage files
       staysWithinRoot(tf.path.toRelativeString) // ignore entries that climb above the theme root
  }

  private def staysWithinRoot(relPath: String): Boolean =
    // Both slash kinds split the path, and once depth drops below zero it stays negative; for
    // example, "a/../../b" goes 1, 0, -1 and is rejected.
    relPath.split("[/\\\\]").foldLeft(0) { (depth, segment) =>
      if (depth < 0) depth
      else segment match {
        case ".."      => depth - 1
        case "" | "."  => depth
        case _         => depth + 1
      }
    } >= 0
}
