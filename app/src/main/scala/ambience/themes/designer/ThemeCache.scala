/*
 * Keeps theme file collections in memory, indexed by file id and by path in two concurrent maps
 * that put and clear update together. Reads by path try each language-specific variant of the path
 * in turn and return the first one cached. content decodes the raw bytes as UTF-8, while
 * contentBytesPath serves the minified bytes when they exist.
 */
package ambience
package themes
package designer

import java.util.concurrent.ConcurrentHashMap

import ambience.theme.{FileId, FilePath}
import com.alvator.arch.LoggingHelper2
import com.alvator.webserver.I18N.Language
import com.alvator.webserver.{I18NFile, WebReply}

import scala.collection.concurrent
import scala.jdk.CollectionConverters._

object ThemeCache extends WebReply.Supplier with LoggingHelper2 {
  protected val cache: concurrent.Map[FileId,   FileInfo.Collection] =
    new ConcurrentHashMap[FileId,   FileInfo.Collection]().asScala
  protected val cachePath: concurrent.Map[FilePath, FileInfo.Collection] =
    new ConcurrentHashMap[FilePath, FileInfo.Collection]().asScala

  def get(id: FileId): Option[FileInfo.Collection] = cache.get(id)

  def put(info: FileInfo.Collection): Unit = {
    // Both maps get the same entry, so lookups by id and by path agree; each write replaces any
    // earlier entry under that key.
    cache.put(info.id, info)
    cachePath.put(info.path, info)
    ()
  }

  def clear(): Unit = {
    cache.clear()
    cachePath.clear()
  }

  def content(path: String, language: Language): Option[String] =
    findColFileInfo(FilePath(path), language)
      .map(ci => ci.bytes)
      .map(new String(_, "UTF-8"))

  def contentBytesPath(path: FilePath, language: Language): Option[Array[Byte]] =
    findColFileInfo(path, language)
      .map { ci =>
        // Minified bytes take precedence over raw bytes when present; content always reads the raw
        // bytes.
        ci.minifiedBytes match {
          case None        => ci.bytes
          case Some(bytes) => bytes
        }
      }

  def findColFileInfo(path: FilePath, language: Language): Option[FileInfo.Collection] = {
    // first cached candidate among the language-specific variants wins
    def find(list: List[FilePath]): Option[FileInfo.Collection] = list match {
      case Nil     => None
      case x :: xs => cachePath.get(x) match {
        case Some(info) => Some(info)
        case _          => find(xs)
      }
    }

    // Candidates are tried in the order I18NFile gives them, and an empty list yields None.
    find(I18NFile(path.value, language).map(FilePath(_)))
  }

}
