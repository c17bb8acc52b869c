/*
 * Deletes messages older than a given number of minutes, either all of them or only those no
 * longer unread. run fetches the candidates from MessagesDB and hands them to deleteAll or
 * deleteRead. Both follow the same order: clear the inbox entries, then delete attachments grouped
 * by their store, then delete the message rows. A failure in the inbox step stops the chain with
 * Left, while attachment errors are only logged.
 */
package ambience.messages

import ambience.messages.db.{InboxDB, MessagesDB}
import ambience.messages.store.AttachmentsStore
import com.alvator.arch.{LogMessage, LoggingHelper2}
import monix.eval.Task

object DeleteAfterHelper {
  object  Status {
    case object Read extends Status
    case object All  extends Status
  }

  /**
   * Chooses which candidates are deleted: All removes every old message, Read keeps those still
   * unread.
   */
  sealed trait Status extends Product with Serializable

  /**
   * 24 * 60 = 1440, used to turn a minute count into days for logging.
   */
  val MinutesInDay : Int = 24 * 60
}

class DeleteAfterHelper(messagesDB : MessagesDB, inboxDB : InboxDB) extends LoggingHelper2 {
  import DeleteAfterHelper.Status
  import MessagesDB.DeleteInfo
  import com.alvator.arch.LogMessage.LogMessageList

  def run(status: Status, minutes: Int) : Task[Either[String, Unit]] = {
    // Integer division: 2000 minutes is logged as 1 day.
    log.info(s"DeleteAfter called for messages '$status' older than ${minutes/DeleteAfterHelper.MinutesInDay} days ($minutes minutes)")
    messagesDB.getOlderThan(minutes).flatMap {
      case Left(lm)        =>
        log.error(lm.msg)
        Task.now(Left(lm.msg))
      case Right(infoList) =>
        log.info(s"${infoList.size} candidates found for deletion")
        status match {
          case Status.All   => deleteAll(infoList)
          case Status.Read  => deleteRead(infoList)
        }
    }
  }

  /**
   * Attachments and message rows are only touched if the inbox deletion returns LogMessage.None;
   * any other LogMessage becomes the Left result.
   */
  private def deleteAll(infoList: List[DeleteInfo]): Task[Either[String, Unit]] = {
    val msgIds = infoList.map(_.id)
    inboxDB.delete(msgIds).flatMap {
      case LogMessage.None =>
        val attachT =
          Task.sequence(infoList.groupBy(_.storeInfo)
            .map {
              case (info, list) =>
                log.info(s"${list.size} Attachments candidates found for deletion")
                AttachmentsStore.delete(info, list.flatMap(_.attachmentIds))
            }
          )
        attachT
          .flatMap(list => {
            // Results with an empty msg count as successes; the rest are logged together but do
            // not stop the message rows from being deleted.
            val (_, errors) = list.partition(_.msg.isEmpty)
            val errList     = LogMessageList(errors.toList)
            if (errors.nonEmpty) log.error(s"${errList.msg}")
            messagesDB.delete(msgIds).map(_ => Right(()))
          })
      case lm                    => Task.now(Left(lm.msg))
    }
  }

  /**
   * Unread status comes from the inbox, so read messages are found by subtracting the unread ids
   * from the candidate ids.
   */
  private def deleteRead(infoList: List[DeleteInfo]): Task[Either[String, Unit]] = {
    val msgIds = infoList.map(_.id)
    inboxDB.unreadMessageIds(msgIds).flatMap {
      case Left(lm)              => Task.now(Left(lm.msg))
      case Right(unreadIds)      =>
        // all messages not in unreadIds should be deleted
        val msgIdsToDelete : Set[String] = msgIds.toSet.diff(unreadIds)
        val attrsToDelete = infoList.filterNot(i => unreadIds.contains(i.id)).flatMap(_.attachmentIds)
        inboxDB.deleteReadAndDeleted(msgIds).flatMap {
          case LogMessage.None =>
            val attachT =
              Task.sequence(infoList.groupBy(_.storeInfo)
                .map {
                  case (info, list) =>
                    // Keeps only attachments that belong to read messages, so an unread message
                    // keeps its files.
                    val toDelete = list.flatMap(_.attachmentIds.toList).filter(attrsToDelete.contains)
                    AttachmentsStore.delete(info, toDelete)
                }
              )
            attachT
              .flatMap(list => {
                val (_, errors) = list.partition(_.msg.isEmpty)
                val errList     = LogMessageList(errors.toList)
                if (errors.nonEmpty) log.error(s"${errList.msg}")
                messagesDB.delete(msgIdsToDelete.toList).map(_ => Right(()))
              })
          case lm                     => Task.now(Left(lm.msg))
        }
    }
  }
}
