/*
 * Upgrades a stored document one version step at a time, recursing until its "version" reads
 * "5.0". An unknown version, or any exception, yields the document unchanged.
 */
package ambience.recordeditor.manager

import com.alvator.arch.LoggingHelper2
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import ambience.recordeditor.manager.version._  // Import all versions

object Migration extends LoggingHelper2 {
  def updatedToLatestVersion(doc: Document): Document = {
    try {
      doc.get[BsonString]("version").map(_.getValue) match {
        case Some("1.0") =>
          // Each step's output must carry a newer version, otherwise recursion never ends.
          updatedToLatestVersion(Migration2(doc))

        case Some("2.0") =>
          updatedToLatestVersion(Migration3(doc))

        case Some("3.0") =>
          updatedToLatestVersion(Migration4(doc))

        case Some("4.0") =>
          updatedToLatestVersion(Migration5(doc))

        case Some("5.0") => doc  // We've got the latest

        // A missing or non-string version arrives here as None.
        case vo => log.error(s"Can't migrate unknown version: ${vo}")
          doc
      }
    } catch {
      // Failure returns the input document, so partially applied steps are discarded.
      case ex: Throwable =>
        log.error(s"Error in Migration: ${ex}", ex)
        doc
    }
  }
}
