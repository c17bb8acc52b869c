/*
 * Renames a template in stored data: matching template documents get the new name and a fresh
 * lastModified, then the pages manager updates pages' template references. Each step returns a
 * LogMessage, and LogMessage.None means success, so the steps are chained through toEither.
 */
package ambience.cms.management.templates

import ambience.cms.management.pages.PagesManager
import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import cats.data.EitherT
import com.alvator.arch.LogMessage
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.model.{Filters, Updates}

/**
 * The self-type lets this trait use the log and cltn members of TemplatesManager.
 */
trait TemplatesNameUpdater {this: TemplatesManager =>

  def updateTemplates(pagesManager: PagesManager, user: User, oldName: String, newName: String): Task[Either[LogMessage, Unit]] = {
    (
      for {
        _ <- toEither(updateTemplatesByName(user, oldName, newName))
        // This step runs only if the template update returned LogMessage.None; otherwise that
        // message becomes the Left result and pages stay unchanged.
        _ <- toEither(pagesManager.updatePagesTemplate(user, oldName, newName))
      } yield ()
    ).value
  }

  def updateTemplatesByName(user: User, oldName: String, newName: String): Task[LogMessage] = {
    val filter = Filters.eq("name", BsonString(oldName))
    val updates = Updates.combine(
      Updates.set("name", newName),
      Updates.set("lastModified", BsonDateTime(System.currentTimeMillis)))

    val ret =
      for {
        _      <- Task {
          log.info(s"updating templates oldName=$oldName to newName=$newName")
        }
        result <- cltn.updateManyT(filter, updates)
      } yield LogMessage.None

    // A failed log or database call does not fail the Task; it is turned into an error message
    // that toEither maps to Left.
    ret.onErrorHandle { ex =>
      ErrorExplanation(s"updating templates oldName=$oldName to newName=$newName", ex)
    }
  }

  implicit def toEither(msg: Task[LogMessage]): EitherT[Task, LogMessage, Unit] = {
    EitherT {
      msg.map {
        case LogMessage.None => Right(())
        case other => Left(other)
      }
    }
  }
}
