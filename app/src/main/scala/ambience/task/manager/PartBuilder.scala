/*
 * Converts a MongoDB document into a Part, or into a LogMessage error naming the first field that
 * is missing or invalid. The apply method chains every field extractor through an Either
 * for-comprehension, so the fields are read in declaration order and reading stops at the first
 * Left. Some fields are required and fail when absent, while others fall back to defaults or empty
 * collections. Inside arrays, elements of the wrong BSON type and sub-documents lacking a needed
 * field are dropped silently rather than failing the whole Part.
 */
package ambience.task.manager

import ambience.task.{Attachment, Blocker, History, Hyperlink, Label, Part, Priority, Status, Watcher}
import com.alvator.arch.LogMessage
import org.bson.{BsonArray, BsonDocument, BsonInt32, BsonInt64, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

object PartBuilder {

  /**
   * When fullHistory is true, every history entry is kept and the history array is required. When
   * it is false, only the last entry is kept and a missing array is tolerated.
   */
  def apply(doc: Document, fullHistory: Boolean): Either[LogMessage, Part] = for {
    _id                <- getString(doc, "_id")
    containerId        <- getString(doc, "containerId")
    parentId           <- getString(doc, "parentId")
    dependsOnId        <- getString(doc, "dependsOnId")
    name               <- getString(doc, "name")
    labels             <- getLabels(doc)
    description        <- getString(doc, "description")
    priority           <- getPriority(doc)
    attachments        <- getAttachments(doc)
    hyperlinks         <- getHyperlinks(doc)
    history            <- getHistory(doc, fullHistory)
    assignedTo         <- getString(doc, "assignedTo")
    estimatedTimeUnits <- getIntOrZero(doc, "estimatedTimeUnits")
    actualTimeUnits    <- getIntOrZero(doc, "actualTimeUnits")
    dueDate            <- getStringOrEmpty(doc, "dueDate")
    blockers           <- getBlockers(doc)
    status             <- getStatus(doc)
    watchers           <- getWatchers(doc)

  } yield Part(_id, containerId, parentId, dependsOnId, name, labels, description, priority, attachments,
    hyperlinks, history, assignedTo, estimatedTimeUnits, actualTimeUnits, dueDate, blockers, status, watchers)

  /**
   * An absent field, or one not stored as a BSON string, becomes a Left naming that field.
   */
  def getString(doc: Document, field: String): Either[LogMessage, String] =
    doc.get[BsonString](field).map(_.getValue).
      toRight(LogMessage.Error(s"Missing field $field"))

  /**
   * This never fails: a missing dueDate becomes an empty string.
   */
  def getStringOrEmpty(doc: Document, field: String): Either[LogMessage, String] =
    doc.get[BsonString](field).map(_.getValue) match {
      case Some(value) => Right(value)
      case None        => Right("")
    }

  /**
   * Only Int32 values match, so a value stored as another numeric BSON type also gives 0, just as
   * a missing field does.
   */
  def getIntOrZero(doc: Document, field: String): Either[LogMessage, Int] =
    doc.get[BsonInt32](field).map(_.getValue) match {
      case Some(value) => Right(value)
      case None        => Right(0)
    }

  /**
   * The labels array must exist, but its non-string elements are skipped, and the Set merges
   * duplicates, so ["a", 5, "a"] gives one Label("a").
   */
  def getLabels(doc: Document): Either[LogMessage, Set[Label]] =
    doc.get[BsonArray]("labels").map(_.getValues.asScala) match {
      case Some(value) => Right(value.flatMap(buildLabel).toSet)
      case None        => Left(LogMessage.Error("Missing labels"))
    }

  def buildLabel(bv: BsonValue): Option[Label] = bv match {
    case value: BsonString => Some(Label(value.getValue))
    case _                 => None
  }

  def getAttachments(doc: Document): Either[LogMessage, Vector[Attachment]] =
    doc.get[BsonArray]("attachments").map(_.getValues.asScala) match {
      case Some(value) => Right(value.flatMap(buildAttachment).toVector)
      case None        => Left(LogMessage.Error("Missing attachments"))
    }

  /**
   * The Option for-comprehension yields None if any of the four fields is missing, so such an
   * attachment is dropped. Length must be Int64, so a length stored as Int32 also drops it.
   */
  def buildAttachment(bv: BsonValue): Option[Attachment] = bv match {
    case bd: BsonDocument => {
      val doc = Document(bd)
      for {
        filename  <- doc.get[BsonString]("filename").map(_.getValue)
        length    <- doc.get[BsonInt64]("length").map(_.getValue)
        store     <- doc.get[BsonString]("store").map(_.getValue)
        contentId <- doc.get[BsonString]("contentId").map(_.getValue)
      } yield Attachment(filename, length, store, contentId)
    }
    case _ => None
  }

  def getHyperlinks(doc: Document): Either[LogMessage, Vector[Hyperlink]] =
    doc.get[BsonArray]("hyperlinks").map(_.getValues.asScala) match {
      case Some(value) => Right(value.flatMap(buildHyperlink).toVector)
      case None        => Left(LogMessage.Error("Missing hyperlinks"))
    }

  def buildHyperlink(bv: BsonValue): Option[Hyperlink] = bv match {
    case bd: BsonDocument => {
      val doc = Document(bd)
      for {
        name <- doc.get[BsonString]("name").map(_.getValue)
        url  <- doc.get[BsonString]("url").map(_.getValue)
      } yield Hyperlink(name, url)
    }
    case _ => None
  }

  /**
   * In both modes, malformed entries are skipped rather than reported.
   */
  def getHistory(doc: Document, fullHistory: Boolean): Either[LogMessage, Vector[History]] =
    if (fullHistory)  doc.get[BsonArray]("history").map(_.getValues.asScala) match {
      case Some(value) => Right(value.flatMap(buildHistory).toVector)
      case None        => Left(LogMessage.Error("Missing history"))
    }
    else {
      // Only the most recent history entry is kept
      val optLastHistory = doc.get[BsonArray]("history").flatMap(_.getValues.asScala.lastOption)
      // An absent or empty array gives an empty Vector, and so does a malformed last entry,
      // because earlier entries are not tried.
      Right(optLastHistory.flatMap(buildHistory).toVector)
    }

  /**
   * who, when and what are required, but "to" is optional and becomes None when it is absent.
   */
  def buildHistory(bv: BsonValue): Option[History] = bv match {
    case bd: BsonDocument => {
      val doc = Document(bd)
      for {
        who  <- doc.get[BsonString]("who").map(_.getValue)
        when <- doc.get[BsonInt64]("when").map(_.getValue)
        what <- doc.get[BsonString]("what").map(_.getValue)
      } yield History(who, when, what, doc.get[BsonString]("to").map(_.getValue))
    }
    case _ => None
  }

  /**
   * Unlike labels, a missing blockers array is not an error and yields an empty Vector.
   */
  def getBlockers(doc: Document): Either[LogMessage, Vector[Blocker]] =
    doc.get[BsonArray]("blockers").map(_.getValues.asScala) match {
      case Some(value) => Right(value.flatMap(buildBlocker).toVector)
      case None        => Right(Vector.empty)
    }

  def buildBlocker(bv: BsonValue): Option[Blocker] = bv match {
    case value: BsonString => Some(Blocker(value.getValue))
    case _                 => None
  }

  /**
   * Status is required, and a string that Status.fromString does not recognise gives a "Bad
   * status" error carrying the raw value.
   */
  def getStatus(doc: Document): Either[LogMessage, Status] =
    doc.get[BsonString]("status").map(_.getValue) match {
      case Some(value) =>
        Status.fromString(value).toRight(LogMessage.Error(s"Bad status: $value"))
      case None        => Left(LogMessage.Error("Missing status"))
    }

  /**
   * A missing priority defaults to Normal, but a level that fromLevel rejects is an error.
   */
  def getPriority(doc: Document): Either[LogMessage, Priority] =
    doc.get[BsonInt32]("priority").map(_.getValue) match {
      case Some(value) =>
        Priority.fromLevel(value).toRight(LogMessage.Error(s"Bad priority: $value"))
      case None        => Right(Priority.Normal)
    }

  /**
   * A missing watchers array gives an empty Set, and duplicate names collapse into one Watcher.
   */
  def getWatchers(doc: Document): Either[LogMessage, Set[Watcher]] =
    doc.get[BsonArray]("watchers").map(_.getValues.asScala) match {
      case Some(value) => Right(value.flatMap(buildWatcher).toSet)
      case None        => Right(Set.empty)
    }

  def buildWatcher(bv: BsonValue): Option[Watcher] = bv match {
    case value: BsonString => Some(Watcher(value.getValue))
    case _                 => None
  }
}
