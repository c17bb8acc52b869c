/*
 * Turns a task Update into one CodexUpdate that both changes the task document and appends an
 * entry to its "history" array. actualUpdate picks the field operation by matching the update
 * case, then joins it with addToHistory, which assembles who, when, what and, for status changes
 * only, to. buildWhat renders the readable text for that entry. The toBson overloads and asComment
 * convert domain values into BSON documents. extractWatchers is separate and reads watcher names
 * out of description text.
 */
package ambience.task.manager

import ambience.module.UserDB.User
import ambience.task.*
import ambience.task.Update.*
import com.alvator.codex.CodexUpdate
import com.alvator.codex.CodexUpdate.{Combine, Pull, Push, Set}
import org.mongodb.scala.bson.{BsonDocument, BsonInt32, BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object UpdateBuilder {

  /**
   * Only a new description can name watchers; its text goes to WatcherSupport, and every other
   * update yields an empty list.
   */
  def extractWatchers(update: Update): List[String] =
    update match
      case SetDescription(_, value) => WatcherSupport.extractWatchers(value)
      case _                           => Nil

  /**
   * Builds the field change first and the history entry second, then wraps both in Combine so a
   * single update applies them together.
   */
  def actualUpdate(user: User, update: Update): CodexUpdate = {
    val step1 =
      update match
        case SetName(_, value)             => Set("name", BsonString(value))
        case SetDescription(_, value)      => Set("description", BsonString(value))
        case SetParent(_, value)           => Set("parentId", BsonString(value))
        case SetDependsOn(_, value)        => Set("dependsOnId", BsonString(value))
        case SetStatus(_, value)           =>
          // A status change also stamps lastStatusChange with the current epoch milliseconds, so
          // the two fields move together.
          Combine(Set("status", BsonString(value.id)), Set("lastStatusChange", BsonInt64(System.currentTimeMillis())))
        case AddLabel(_, value)            => Push("labels", BsonString(value.name))
        case RemoveLabel(_, value)         => Pull("labels", BsonString(value.name))
        case AddHyperlink(_, value)        => Push("hyperlinks", toBson(value))
        case RemoveHyperlink(_, value)     => Pull("hyperlinks", toBson(value))
        case AssignTo(_, value)            => Set("assignedTo", BsonString(value))
        case AddAttachment(_, value)       => Push("attachments", toBson(value))
        case RemoveAttachment(_, value)    => Pull("attachments", toBson(value))
        // users may only add or remove themselves as watchers
        case AddWatcher(_, value)          =>
          if user.name == value then
            Push("watchers", BsonString(user.name))
          else
            // An empty Combine changes no field, but the history entry is still pushed, and
            // buildWhat records the refused request there.
            Combine()
        case RemoveWatcher(_, value)       =>
          if user.name == value then
            Pull("watchers", BsonString(user.name))
          else
            Combine()
        // Priority is stored as its numeric level from Priority.level, not as its name.
        case SetPriority(_, value)         => Set("priority", BsonInt32(Priority.level(value)))
        case SetEstimatedTimeUnits(_, value) => Set("estimatedTimeUnits", BsonInt32(value))
        case SetActualTimeUnits(_, value)    => Set("actualTimeUnits", BsonInt32(value))
        case SetDueDate(_, value)          => Set("dueDate", BsonString(value))
        // Blockers are kept as bare id strings, so the matching Pull removes the entry with that
        // id.
        case AddBlocker(_, value)          => Push("blockers", BsonString(value.id))
        case RemoveBlocker(_, value)       => Pull("blockers", BsonString(value.id))

    val step2 = addToHistory(user, update)

    Combine(step1, step2)
  }

  /**
   * RemoveHyperlink and RemoveAttachment pull documents built by these same overloads, so the
   * field names here must match what Push stored.
   */
  def toBson(hyperlink: Hyperlink): BsonDocument =
    Document("name" -> hyperlink.name, "url" -> hyperlink.url).toBsonDocument

  def toBson(comment: Comment): BsonDocument =
    Document("who" -> comment.who, "when" -> comment.when, "what" -> comment.text).toBsonDocument

  def toBson(attachment: Attachment): BsonDocument =
    Document(
      "filename" -> attachment.filename,
      "length" -> attachment.length,
      "store" -> attachment.store,
      "contentId" -> attachment.contentId
    )
      .toBsonDocument

  /**
   * Builds a comment document for the given user, stamped with the current epoch milliseconds.
   */
  def asComment(user: User, s: String): Document =
    Document("who" -> user.name, "when" -> System.currentTimeMillis(), "text" -> s)

  def addToHistory(user: User, update: Update): CodexUpdate = {
    // The entries are Options so that flatten can drop the missing "to" pair; SetStatus yields
    // four fields and every other update three.
    val history = List(
      Some("who" -> BsonString(user.name)),
      Some("when" -> BsonInt64(System.currentTimeMillis())),
      Some("what" -> buildWhat(user, update)),
      buildTo(update)
    )
    Push("history", Document(history.flatten).toBsonDocument)
  }

  def buildWhat(user: User, update: Update): BsonString = {
    val ret =
      update match
        case SetName(_, value)             => value
        case SetDescription(_, value)      => ""
        case SetParent(_, value)           => ""
        case SetDependsOn(_, value)        => ""
        case SetStatus(_, value)           => s"to ${value.id}"
        case AddLabel(_, value)            => value.name
        case RemoveLabel(_, value)         => value.name
        case AddHyperlink(_, value)        => s"${value.name} (${value.url})"
        case RemoveHyperlink(_, value)     => s"${value.name} (${value.url})"
        case AssignTo(_, value)            => value
        case AddAttachment(_, value)       => s"${value.filename} (${value.length} bytes)"
        case RemoveAttachment(_, value)    => s"${value.filename} (${value.length} bytes)"
        // A refused watcher change gets explanatory text, while an allowed one leaves only the
        // type id.
        case AddWatcher(_, value)          => if user.name == value then "" else s"failed to add watcher for $value"
        case RemoveWatcher(_, value)       => if user.name == value then "" else s"failed to remove watcher for $value"
        case SetPriority(_, value)         => Priority.tip(value)
        case SetEstimatedTimeUnits(_, value) => value.toString
        case SetActualTimeUnits(_, value)    => value.toString
        case SetDueDate(_, value)          => value
        case AddBlocker(_, value)          => value.id
        case RemoveBlocker(_, value)       => value.id

    // The update's typeId always comes first. An empty ret leaves just that id with a trailing
    // space. For example, SetStatus with status id "done" gives the typeId followed by " to done".
    BsonString(s"${update.typeId} $ret")
  }

  /**
   * Supplies the optional "to" field; only SetStatus fills it, repeating the new status id.
   */
  def buildTo(update: Update): Option[(String, BsonString)] =
    update match
      case SetStatus(_, value) => Some("to" -> BsonString(value.id))
      case _ => None
}
