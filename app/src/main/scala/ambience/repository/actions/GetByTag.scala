/*
 * Streams the paths of metadata records tagged with a given tag, keeping only paths the user may
 * read. The Mode picks an extra type filter through getFilter, and run sends the combined filter
 * to the repository query.
 */
package ambience.repository.actions

import ambience.module.UserDB.User
import com.alvator.arch.Path
import ambience.repository.{AccessChecker, Metadata}
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonString
import org.bson.conversions.Bson
import org.mongodb.scala.model.Filters.{and, eq as is}

object GetByTag:
  sealed trait Mode
  case object All extends Mode
  case object Files extends Mode
  case object Folders extends Mode

  val withFileType   = is("type", BsonString("file"))
  val withFolderType = is("type", BsonString("folder"))

  // Paths carrying the tag, restricted to those the user may read
  def run(user: User, tag: String, mode: Mode): Observable[Path] =
    // Mongo equality on an array field also matches records whose tags array contains this value.
    val withTag = is("tags", BsonString(tag))
    val filter = getFilter(mode, withTag)

    for
      checker <- Observable.now(AccessChecker(user))
      file    <- Metadata.repository.findO(filter)
      // A record without a path field emits nothing and is skipped.
      path    <- Observable.fromIterable(file.get[BsonString]("path").map(s => Path(s.getValue)))
      // Monix flatMap concatenates, so read checks run one at a time and results keep query order.
      readable <- Observable.fromTask(checker.canRead(path))
      result <- if readable then Observable.now(path)
                else Observable.empty
    yield result

  def getFilter(mode: Mode, withTag: Bson): Bson =
    mode match
      case All     => withTag
      case Files   => and(withTag, withFileType)
      case Folders => and(withTag, withFolderType)
