package ambience
package repository

import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

object ModelConverter {
  /** The document as an item, if it is one the checker lets be read. */
  def toModelT(checker: AccessChecker, doc: Document): Task[Option[Metadata.Item]] =
    Metadata.toItem(doc) match {
      case Some(item) => checker.canRead(item.path).map(ok => if (ok) Some(item) else None)
      case None       => Task.now(None)
    }
}
