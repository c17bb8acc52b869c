/*
 * Renames pages and then rewrites references to the old name. updateNames runs four Task steps in
 * order: the page rename, the group start page update, then href updates in pages and in
 * templates. toEither turns each step's LogMessage into an EitherT, so LogMessage.None continues
 * the chain and any other message stops it as a Left. The code relies on members such as cltn,
 * log, groupsManager and updatePagesHREF being available in the mixed-in context.
 */
package ambience.cms.management.pages

import ambience.cms.management.HREFUpdater._
import ambience.cms.management.HREFUpdater
import ambience.cms.management.templates.TemplatesManager
import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import cats.data.EitherT
import com.alvator.arch.LogMessage
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.model.{Filters, Updates}

trait PagesNameUpdater {
  self: PagesManager with HREFUpdater.Provider =>

  def updateNames(
      templatesManager: TemplatesManager
    , user: User
    , oldName: String
    , newName: String): Task[Either[LogMessage, Unit]] = {

    // A failing step skips the later steps, but changes made by earlier steps are kept.
    val ret = for {
      _ <- toEither(updatePagesByName(user, oldName, newName))
      _ <- toEither(groupsManager.updateStartPage(user, oldName, newName))
      // for each page in this group
      _ <- toEither(updatePagesHREF(self, user, oldName, newName))
      // for each template in this group
      _ <- toEither(updatePagesHREF(templatesManager, user, oldName, newName))
    } yield {
      ()
    }

    ret.value
  }

  def updatePagesByName(user: User, oldName: String, newName: String): Task[LogMessage] = {
    import org.mongodb.scala.model.Updates._
    // Matches every page whose name equals oldName, and updateManyT renames all of them.
    val filter: Bson = Filters.eq("name", BsonString(oldName))
    val updates: Bson = Updates.combine(
        set("name", newName)
      , set("lastModified", BsonDateTime(System.currentTimeMillis()))
    )

    val ret = for {
      _ <- Task(log.info(s"updating pages oldName=$oldName to newName=$newName"))
      _ <- cltn.updateManyT(filter, updates)
    } yield {
      LogMessage.None
    }

    // An exception becomes an ErrorExplanation message instead of a failed Task, so toEither
    // reports it as a Left.
    ret onErrorHandle { ex =>
      ErrorExplanation(s"updating pages oldName=$oldName to newName=$newName", ex)
    }
  }

  def toEither(msg: Task[LogMessage]): EitherT[Task, LogMessage, Unit] = EitherT {
    msg map {
      case LogMessage.None => Right(())
      case other => Left(other)
    }
  }
}
