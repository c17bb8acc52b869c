/*
 * Streams paths of repository files whose stored path ends in a dot followed by the given
 * extension, keeping only those the user can read. The extension is regex-escaped, so a character
 * like '.' matches itself.
 */
package ambience
package repository
package actions

import ambience.module.UserDB.User
import org.bson.BsonString
import org.mongodb.scala.model.Filters
import com.alvator.arch.Path
import monix.reactive.Observable

object GetByExtension {
  def run(user: User, ext: String): Observable[Path] =
    for {
      checker  <- Observable.now(AccessChecker(user))
      // paths ending in ".<ext>"
      file     <- Metadata.repository.findO(
                    Filters.regex("path", ".*\\." + Escape.regex(ext) + "$")
                  )
      // A document without a string path field yields no element.
      path     <- Observable.fromIterable(file.get[BsonString]("path").map(s => Path(s.getValue)))
      readable <- Observable.fromTask(checker.canRead(path))
      // Unreadable paths are dropped silently.
      p        <- if (readable) Observable.now(path) else Observable.empty[Path]
    } yield p
}
