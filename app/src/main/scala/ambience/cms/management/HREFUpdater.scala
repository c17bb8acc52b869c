/*
 * Renames page links across every page a Provider returns. Pages whose button, hyperlink or
 * text-image items point to the old page name get the new name, and only changed pages are written
 * back through Provider.update in sequence. Left results from those writes are merged into one
 * logged message, and a failed Task is turned into an ErrorExplanation.
 */
package ambience
package cms
package management

import ambience.cms.designer.runtime.item._
import ambience.framework.ErrorExplanation
import ambience.module.UserDB.User
import cats.implicits._
import com.alvator.arch.{ LogMessage, LoggingHelper2 }
import com.alvator.arch.LogMessage.{ LogMessageList, None ⇒ NoLog }
import com.alvator.json.JsonLens._
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import monocle.Optional

object HREFUpdater extends LoggingHelper2 {
  import Lenses._

  type PageJ = Json
  type PageList = List[PageJ]

  trait Provider {
    def getAll(user: User): Task[PageList]
    def update(user: User, json: Json): Task[Either[LogMessage, Json]]
  }

  def updatePagesHREF(provider: Provider, user: User, oldName: String, newName: String): Task[LogMessage] = {
    // Only Left results count; with none, or all equal to NoLog, the result is NoLog and nothing
    // is logged.
    def collectLogs(logs: List[Either[LogMessage, PageJ]]): LogMessage = {
      val ls = logs.collect { case Left(log) ⇒ log }
      if (Nil == ls) NoLog
      else if (ls.forall(_ == NoLog)) NoLog
      else {
        val ml = LogMessageList(ls)
        log.error(ml.msg)
        ml
      }
    }

    val task = for {
      plist ← provider.getAll(user)
      // flatMap drops pages where updatePageHREF found no matching link, so unchanged pages are
      // never sent to update.
      updatedPages = plist.flatMap(updatePageHREF(_, oldName, newName))
      logs ← Task.sequence {
        updatedPages.map(provider.update(user, _))
      }
    } yield collectLogs(logs)

    task.onErrorHandle(ErrorExplanation(s"updating href oldName=$oldName to newName=$newName"))
  }

  def updatePageHREF(pageJson: PageJ, oldName: String, newName: String): Option[PageJ] = {

    def updateItem(oldName: String, newName: String)(item: Json): Option[Json] = {

      def updateButtonItem: Option[Json] = updateHREFItem(item, oldName, newName)

      def updateHyperlinkItem: Option[Json] = updateHREFItem(item, oldName, newName)

      def updateTextImageItem: Option[Json] = {
        // Text-image items hold their link one level down, under hyperlink.href, instead of the
        // item's own href.
        val lens = root.hyperlink.href.as[Href]
        updateHREFItem(item, oldName, newName, lens)
      }

      ItemType.getOption(item) match {
        case Some(designer.runtime.item.Button.`itemType`) ⇒ updateButtonItem
        case Some(TextImage.`itemType`) ⇒ updateTextImageItem
        case Some(Hyperlink.`itemType`) ⇒ updateHyperlinkItem
        case _ ⇒ None
      }
    }

    val items = Items.getOption(pageJson).getOrElse(Vector.empty)
    val updatedItems = items.flatMap(updateItem(oldName, newName))
    // swap in the updated items, matched by their index
    val itMap = updatedItems.flatMap(it ⇒ Index.getOption(it).map(_ → it)).toMap
    // Rebuilds the list in original order, swapping in updated items by Index; with items 0, 1, 2
    // and only 1 changed, items 0 and 2 stay as they were.
    val finalItems = items.flatMap(it ⇒ Index.getOption(it).map(i ⇒ itMap.getOrElse(i, it)))
    // None tells the caller the page had no matching link and needs no write.
    updatedItems.toList match {
      case Nil ⇒ None
      case _ ⇒ Items.replace(finalItems)(pageJson).some
    }
  }

  def updateHREFItem(json: Json, oldName: String, newName: String, lens: Optional[Json, Href] = root.href.as[Href]): Option[Json] =
    lens.getOption(json) match {
      // Matches only page-kind links whose value equals oldName; copy keeps the third field
      // unchanged.
      case Some(href @ Href(Href.Page, iOldName, _)) if oldName === iOldName ⇒ lens.replace(href.copy(value = newName))(json).some
      case _ ⇒ None
    }
}
