/*
 * Instantiates OCR hosts by reflection from holder descriptions and maps each holder's path to a
 * factory that builds a host context from a user and language. Load failures are logged and left
 * out of the map.
 */
package ambience.ocr.host

import ambience.module.UserDB
import cats.syntax.all._
import com.alvator.arch.LoggingHelper2
import com.alvator.webserver.I18N

import scala.util.Try

object OCRHostLoader extends LoggingHelper2 {
  final case class Context(user: UserDB.User, lang: I18N.Language)

  def loadMap(holders: List[HostJsonHolder]): Map[String, Context => DefaultOCRHostContext] = {
    // Lefts are error messages and Rights are host-holder pairs.
    val (l, r) = holders.map(holder => loadHostInstance(holder).map(host => host -> holder)).separate

    l.foreach(err => log.error(err))

    r.map { case (host, holder) =>
      log.info(s"OCR Host id=${holder.id} path=${holder.path} class=${holder.className} loaded.")
      // If two holders share a path, toMap keeps the later one.
      holder.path -> (DefaultOCRHostContext(host, holder)(_))
    }.toMap
  }

  def loadHostInstance(holder: HostJsonHolder): Either[String, OCRHost] =
    Try {
      // Static initializers run here, and any exception they throw becomes a Left.
      val cls = Class.forName(holder.className, true, Thread.currentThread.getContextClassLoader)
      // Only a class with exactly one (no-arg) constructor can be instantiated
      cls.getConstructors.toList match {
        // The constructor is called with no arguments, so a lone constructor that takes parameters
        // fails inside Try.
        case h :: Nil => h.newInstance().asInstanceOf[OCRHost]
        case _ => throw new RuntimeException(s"Class ${cls.getName} has multiple constructors")
      }
    }.toEither.left.map(ex => s"Problem loading OCR Host id=${holder.id} path=${holder.path} " +
      s"class ${holder.className}: ${ex.getMessage}")
}
