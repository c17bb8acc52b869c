/*
 * Defines the family of task update events: each one names its target through a container and part
 * identifier and carries a typeId string telling which kind of change it is. toJson writes an
 * update as one flat object with containerId, partId, value and typeId. fromJson goes the other
 * way, but takes the typeId and PartInfo from the caller and decodes only the value. The typeId
 * constants are shared by both directions, so the wire name of each kind is set in one place.
 */
package ambience.task

import io.circe._
import cats.implicits._

/**
 * Sealed, so the compiler checks that the match in toJsonExtras covers every case class below;
 * typeId is the discriminator that fromJson switches on.
 */
sealed trait Update extends Product with Serializable {
  def part: Update.PartInfo
  def typeId: String
}

object Update {

  final case class UpdateYMD(update: Update, ymd: YMD)

  /**
   * Written as the top-level containerId and partId fields by toJson; fromJson never reads them
   * from JSON and expects the caller to supply them.
   */
  final case class PartInfo(containerId: String, partId: String)

  /**
   * Each constant is used both as a case class typeId and as a pattern in fromJson; because the
   * names start with an upper-case letter, the patterns compare by equality rather than binding a
   * new variable, so renaming one to lower case would silently match everything.
   */
  val SetNameId = "set-name"
  val SetDescriptionId = "set-description"
  val SetParentId = "set-parent"
  val SetDependsOnId = "set-depends-on"
  val SetStatusId = "set-status"
  val AddLabelId = "add-label"
  val RemoveLabelId = "remove-label"
  val AddHyperlinkId = "add-hyperlink"
  val RemoveHyperlinkId = "remove-hyperlink"
  val AssignToIdId = "assign-to"
  val AddAttachmentId = "add-attachment"
  val RemoveAttachmentId = "remove-attachment"
  val AddWatcherId = "add-watcher"
  val RemoveWatcherId = "remove-watcher"
  val SetPriorityId = "set-priority"
  val SetEstimatedTimeUnitsId = "set-estimated-time-units"
  val SetActualTimeUnitsId = "set-actual-time-units"
  val SetDueDateId = "set-due-date"
  val AddBlockerId = "add-blocker"
  val RemoveBlockerId = "remove-blocker"

  final case class SetName(part: PartInfo, value: String) extends Update {
    val typeId = SetNameId
  }

  final case class SetDescription(part: PartInfo, value: String) extends Update {
    val typeId = SetDescriptionId
  }

  final case class SetParent(part: PartInfo, value: String) extends Update {
    val typeId = SetParentId
  }

  final case class SetDependsOn(part: PartInfo, value: String) extends Update {
    val typeId = SetDependsOnId
  }

  /**
   * Encoded as the status id string and decoded back through Status.fromString, so an unknown id
   * is rejected on read.
   */
  final case class SetStatus(part: PartInfo, value: Status) extends Update {
    val typeId = SetStatusId
  }

  final case class AddLabel(part: PartInfo, value: Label) extends Update {
    val typeId = AddLabelId
  }

  final case class RemoveLabel(part: PartInfo, value: Label) extends Update {
    val typeId = RemoveLabelId
  }

  final case class AddHyperlink(part: PartInfo, value: Hyperlink) extends Update {
    val typeId = AddHyperlinkId
  }

  final case class RemoveHyperlink(part: PartInfo, value: Hyperlink) extends Update {
    val typeId = RemoveHyperlinkId
  }

  final case class AssignTo(part: PartInfo, value: String) extends Update {
    val typeId = AssignToIdId
  }

  final case class AddAttachment(part: PartInfo, value: Attachment) extends Update {
    val typeId = AddAttachmentId
  }

  final case class RemoveAttachment(part: PartInfo, value: Attachment) extends Update {
    val typeId = RemoveAttachmentId
  }

  final case class AddWatcher(part: PartInfo, value: String) extends Update {
    val typeId = AddWatcherId
  }

  final case class RemoveWatcher(part: PartInfo, value: String) extends Update {
    val typeId = RemoveWatcherId
  }

  /**
   * Travels as the integer from Priority.level; fromJson maps it back with Priority.fromLevel.
   */
  final case class SetPriority(part: PartInfo, value: Priority) extends Update {
    val typeId = SetPriorityId
  }

  final case class SetEstimatedTimeUnits(part: PartInfo, value: Int) extends Update {
    val typeId = SetEstimatedTimeUnitsId
  }

  final case class SetActualTimeUnits(part: PartInfo, value: Int) extends Update {
    val typeId = SetActualTimeUnitsId
  }

  final case class SetDueDate(part: PartInfo, value: String) extends Update {
    val typeId = SetDueDateId
  }

  final case class AddBlocker(part: PartInfo, value: Blocker) extends Update {
    val typeId = AddBlockerId
  }

  final case class RemoveBlocker(part: PartInfo, value: Blocker) extends Update {
    val typeId = RemoveBlockerId
  }

  /**
   * Merges the identifier fields with the per-kind fields; for example
   * SetName(PartInfo("c1","p1"),"Fix") gives
   * {"containerId":"c1","partId":"p1","value":"Fix","typeId":"set-name"}. The extras hold only
   * value and typeId, so the deepMerge never overwrites the base keys.
   */
  def toJson(update: Update): Json = {
    val base = Json.obj(
      "containerId" -> Json.fromString(update.part.containerId),
      "partId" -> Json.fromString(update.part.partId)
    )
    base.deepMerge(toJsonExtras(update))
  }

  /**
   * The match builds {"value": ...}, and the trailing mapObject then adds typeId to whichever
   * object was produced.
   */
  def toJsonExtras(update: Update): Json = {
    update match {
      case SetName(_, value) => Json.obj("value" -> Json.fromString(value))
      case SetDescription(_, value) => Json.obj("value" -> Json.fromString(value))
      case SetParent(_, value) => Json.obj("value" -> Json.fromString(value))
      case SetDependsOn(_, value) => Json.obj("value" -> Json.fromString(value))
      case SetStatus(_, value) => Json.obj("value" -> Json.fromString(value.id))
      case AddLabel(_, value) => Json.obj("value" -> Json.fromString(value.name))
      case RemoveLabel(_, value) => Json.obj("value" -> Json.fromString(value.name))

      // Hyperlinks are the only values written as a nested object with name and url.
      case AddHyperlink(_, value) => Json.obj("value" -> Json.obj(
        "name" -> Json.fromString(value.name),
        "url" -> Json.fromString(value.url)
      ))

      case RemoveHyperlink(_, value) => Json.obj("value" -> Json.obj(
        "name" -> Json.fromString(value.name),
        "url" -> Json.fromString(value.url)
      ))

      case AssignTo(_, value) => Json.obj("value" -> Json.fromString(value))

      // Uses the Attachment overload of toJson below, not the Update one.
      case AddAttachment(_, value) => Json.obj("value" -> toJson(value))
      case RemoveAttachment(_, value) => Json.obj("value" -> toJson(value))

      case AddWatcher(_, value) => Json.obj("value" -> Json.fromString(value))
      case RemoveWatcher(_, value) => Json.obj("value" -> Json.fromString(value))

      // An Int such as level 3 becomes the JSON number 3, not a string.
      case SetPriority(_, value) => Json.obj("value" -> Json.fromInt(Priority.level(value)))

      case SetEstimatedTimeUnits(_, value) => Json.obj("value" -> Json.fromInt(value))
      case SetActualTimeUnits(_, value) => Json.obj("value" -> Json.fromInt(value))

      case SetDueDate(_, value) => Json.obj("value" -> Json.fromString(value))

      case AddBlocker(_, value) => Json.obj("value" -> Json.fromString(value.id))
      case RemoveBlocker(_, value) => Json.obj("value" -> Json.fromString(value.id))

    }
  }.mapObject(obj => obj.add("typeId", Json.fromString(update.typeId)))

  /**
   * length is wrapped by numberLong as {"$numberLong":"<digits>"} instead of a plain JSON number,
   * so a 64-bit size is kept exact as text.
   */
  def toJson(a: Attachment): Json = {
    Json.obj(
      "filename" -> Json.fromString(a.filename),
      "length" -> numberLong(a.length),
      "store" -> Json.fromString(a.store),
      "contentId" -> Json.fromString(a.contentId)
    )
  }

  /**
   * value must be only the contents of the value field, not the whole object that toJson wrote.
   * Any decoding failure becomes its message string through buildError. For example,
   * fromJson(Json.fromString("abc"), "set-priority", p) fails at as[Int] and returns Left.
   */
  def fromJson(value: Json, typeId: String, part: PartInfo): Either[String, Update] = {
    typeId match {
      case SetNameId => value.as[String].bimap(buildError, s => SetName(part, s))
      case SetDescriptionId => value.as[String].bimap(buildError, s => SetDescription(part, s))
      case SetParentId => value.as[String].bimap(buildError, s => SetParent(part, s))
      case SetDependsOnId => value.as[String].bimap(buildError, s => SetDependsOn(part, s))
      // Two steps that share the DecodingFailure error type: first read a string, then check it
      // against the known statuses, so a single bimap covers both failures.
      case SetStatusId => value.as[String].flatMap(buildStatus).bimap(buildError, s => SetStatus(part, s))
      case AddLabelId => value.as[String].map(Label(_)).bimap(buildError, l => AddLabel(part, l))
      case RemoveLabelId => value.as[String].map(Label(_)).bimap(buildError, l => RemoveLabel(part, l))
      case AddHyperlinkId => value.as[Hyperlink].bimap(buildError, h => AddHyperlink(part, h))
      case RemoveHyperlinkId => value.as[Hyperlink].bimap(buildError, h => RemoveHyperlink(part, h))
      case AssignToIdId => value.as[String].bimap(buildError, s => AssignTo(part, s))
      case AddAttachmentId => value.as[Attachment].bimap(buildError, a => AddAttachment(part, a))
      case RemoveAttachmentId => value.as[Attachment].bimap(buildError, a => RemoveAttachment(part, a))
      case AddWatcherId => value.as[String].bimap(buildError, s => AddWatcher(part, s))
      case RemoveWatcherId => value.as[String].bimap(buildError, s => RemoveWatcher(part, s))
      // A number that Priority.fromLevel does not recognise fails with the message from
      // buildPriority.
      case SetPriorityId => value.as[Int].flatMap(buildPriority).bimap(buildError, p => SetPriority(part, p))
      case SetEstimatedTimeUnitsId => value.as[Int].bimap(buildError, v => SetEstimatedTimeUnits(part, v))
      case SetActualTimeUnitsId => value.as[Int].bimap(buildError, v => SetActualTimeUnits(part, v))
      case SetDueDateId => value.as[String].bimap(buildError, s => SetDueDate(part, s))
      case AddBlockerId => value.as[String].map(Blocker(_)).bimap(buildError, b => AddBlocker(part, b))
      case RemoveBlockerId => value.as[String].map(Blocker(_)).bimap(buildError, b => RemoveBlocker(part, b))
      // An unknown kind is reported without looking at value at all.
      case other => Left("Invalid typeId: " + other)
    }
  }

  // Extended JSON form of a 64-bit integer, stored as a string
  def numberLong(num: Long): Json = Json.obj("$numberLong" -> Json.fromString(String.valueOf(num)))

  /**
   * Turns the Option from Status.fromString into a DecodingFailure with empty history, so it can
   * be chained after value.as in fromJson.
   */
  def buildStatus(s: String): Either[DecodingFailure, Status] =
    Status.fromString(s)
      .toRight(DecodingFailure("Invalid status: " + s, Nil))

  /**
   * Same shape as buildStatus, for integer priority levels.
   */
  def buildPriority(level: Int): Either[DecodingFailure, Priority] =
    Priority.fromLevel(level)
      .toRight(DecodingFailure("Invalid level: " + level, Nil))

  /**
   * Flattens the failure to its message text, so callers of fromJson see only a String and no
   * cursor history object.
   */
  def buildError(err: DecodingFailure): String =
    err.getMessage
}
