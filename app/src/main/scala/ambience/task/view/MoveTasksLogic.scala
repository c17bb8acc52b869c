/*
 * Moves a task part to another container and parent in the contents collection. `apply` chains
 * every step through `EitherTELM`, so the first Left stops the chain and its message becomes the
 * result. It reads the moved record and the optional new parent, derives the parent's new status,
 * picks the new predecessor and builds a location label. It then writes the move, the parent
 * status, the descendants' `containerId` and the re-linked dependent, one update after another.
 */
package ambience.task.view

import ambience.arch.EitherTELM
import ambience.module.UserDB.User
import ambience.task.Collections.contentsCltnT
import ambience.task.Update.PartInfo
import ambience.task.manager.ContentsManager.getParts
import ambience.task.manager.{ContainerManager, ContentsManager, PartTreeUtils}
import ambience.task.{MoveTask, PartTree, Status}
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFilter.{Eq, In}
import com.alvator.codex.CodexUpdate.{Combine, CurrentTimestamp, Push, Set}
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonInt64, BsonString}

object MoveTasksLogic extends LoggingHelper2 {

  /**
   * Every step returns this shape, which lets `EitherTELM` chain steps and stop at the first
   * `LogMessage` on the Left.
   */
  type ELM[T] = Task[Either[LogMessage, T]]

  def apply(user: User, m: MoveTask): Task[LogMessage] =
    (for {
      _               <- EitherTELM(Task(log.info(s"${user.name} moving ${m.partInfo} to containerId=${m.containerId} under "
        + s"parentId=${m.parentId}").asRight[LogMessage]))

      existingRecord  <- EitherTELM(getExistingRecord(user, m))

      optNewParentRecord
                      <- EitherTELM(getNewParentRecord(user, m))

      newStatus       <- EitherTELM(deriveNewParentStatus(m, existingRecord, optNewParentRecord))

      newDependsOnId  <- EitherTELM(getNewDependsOnId(user, m))
      containerMap    <- EitherTELM(ContainerManager.getContainerMap().map(_.asRight[LogMessage]))
      partTree        <- EitherTELM(getPartTree(user, m))
      newLoc          <- EitherTELM(Task(newLocation(m.containerId, containerMap, optNewParentRecord).asRight[LogMessage]))

      _               <- EitherTELM(movePartToNewParent(user, m, newDependsOnId, newLoc))
      _               <- EitherTELM(updateParentStatus(m, newStatus))
      _               <- EitherTELM(updateSubtreeContainers(partTree, m))
      _               <- EitherTELM(reorganiseDependencies(m, existingRecord))
    } yield LogMessage.None).value.map(_.merge)

  /**
   * Builds the history label from the container's display name and the parent's name. For example,
   * "c1" mapped to "Home" with parent "Fix" gives "Home:Fix". With no parent it gives "Home", and
   * an unmapped id is used as it stands.
   */
  def newLocation(containerId: String, containerMap: Map[String, String], optParent: Option[Document]): String = {
    val parent: String = optParent
      .flatMap(_.get[BsonString]("name").map(b => s":${b.getValue}"))
      .getOrElse("")

    s"${containerMap.getOrElse(containerId, containerId)}$parent"
  }

  def getPartTree(user: User, task: MoveTask): ELM[PartTree] = ContentsManager.getPartTree(user, task.partInfo.containerId)

  /**
   * Computes the status to write onto the new parent, not onto the moved part. A missing or
   * unparseable status on either record is a Left.
   */
  def deriveNewParentStatus(m: MoveTask, existingRecord: Document, optNewParentRecord: Option[Document]): ELM[Status] =
    Task {
      val optCurrentStatus = (existingRecord.get[BsonString]("status") map { _.getValue }).flatMap(Status.fromString)

      // Moving to the top level behaves as if the new parent were in progress
      val optNewParentStatus = optNewParentRecord match {
        case Some(newParentRecord) =>
          (newParentRecord.get[BsonString]("status") map { _.getValue }).flatMap(Status.fromString)
        case None =>
          Some(Status.InProgress)
      }

      for {
        current   <- optCurrentStatus.toRight(LogMessage.Error("Missing task status"))
        newParent <- optNewParentStatus.toRight(LogMessage.Error("Missing target task status"))
        newStatus <- stateLogic(current, newParent)
      } yield newStatus
    }

  /**
   * Order matters, because the wildcard cases must follow the specific ones. A Completed part
   * under a Cancelled parent gives Cancelled, while an InProgress part there is refused. Paused
   * under NotStarted gives Paused. Every other pair keeps the parent's status, so Completed under
   * InProgress gives InProgress.
   */
  def stateLogic(current: Status, newParent: Status): Either[LogMessage, Status] =
    (current, newParent) match {
      case (Status.Cancelled, Status.Cancelled) => Right(Status.Cancelled)
      case (Status.Completed, Status.Cancelled) => Right(Status.Cancelled)
      case (_, Status.Cancelled)                => Left(LogMessage.Error("Target is already cancelled"))
      case (Status.Completed, Status.Completed) => Right(Status.Completed)
      case (Status.Cancelled, Status.Completed) => Right(Status.Completed)
      case (_, Status.Completed)                => Left(LogMessage.Error("Target is already completed"))
      case (Status.Paused, Status.NotStarted)   => Right(Status.Paused)
      case _                                    => Right(newParent)
    }

  def getExistingRecord(user: User, m: MoveTask): ELM[Document] = {
    // Looks up the moved part by its id; if no document matches, the result is a Left.
    val filter = Eq("_id", BsonString(m.partInfo.partId))
    contentsCltnT
      .flatMap(_.findO(filter).firstOptionL)
      .map(_.toRight(LogMessage.Error("Task not available")))
  }

  def getNewParentRecord(user: User, m: MoveTask): ELM[Option[Document]] =
    // An empty `parentId` means the part moves to the top level, so there is no parent record to
    // fetch.
    if (m.parentId == "")
      Task(Right(None))
    else {
      val filter = Eq("_id", BsonString(m.parentId))
      contentsCltnT
        .flatMap(_.findO(filter).firstOptionL)
        .map {
          case Some(doc) => Right(Some(doc))
          case None      => Left(LogMessage.Error("Parent task not available"))
        }
    }

  def updateSubtreeContainers(tree: PartTree, mt: MoveTask): Task[Either[LogMessage, Unit]] =
    // Within one container the descendants already carry the right `containerId`, so nothing is
    // written.
    if (mt.partInfo.containerId == mt.containerId) {
      Task {
        log.info("Part has moved within the same container")
        Right(())
      }
    } else updateSubtreeContainers(tree, mt.partInfo, mt.containerId)

  def updateSubtreeContainers(tree: PartTree, partInfo: PartInfo, containerId: String): ELM[Unit] =
    PartTreeUtils.findPartTreeItem(tree, partInfo.partId) match {
      // Only descendants are updated here; the moved part's own `containerId` is set by
      // `movePartToNewParent`.
      case Some(item) =>
        // The first item is the moved part itself, the rest are its descendants
        val children = PartTreeUtils.lazyList(item).toList.drop(1).map(_.part.partInfo)
        log.info(s"Updating ${children.length} subtree items")
        updateSubtreeContainers(children, containerId).as(Right(()))
      case None       =>
        Task {
          log.warn(s"No part ${partInfo.partId} found in tree")
          Right(())
        }
    }

  def updateSubtreeContainers(values: List[PartInfo], containerId: String): Task[Unit] = {
    // Sets every listed part's container in a single `updateMany` call.
    val filter = In("_id", values.map(v => BsonString(v.partId)).toSet)
    contentsCltnT
      .flatMap(_.updateManyT(filter, Set("containerId", BsonString(containerId))))
      .void
  }

  def getNewDependsOnId(user: User, m: MoveTask): ELM[String] =
    // The moved part is appended after the current last part under the new parent. If there is
    // none, its `dependsOnId` becomes "".
    getParts(user, m.containerId, m.parentId).lastOptionL
      .map(optLast => optLast.map(_._id).getOrElse(""))
      .map(_.asRight[LogMessage])

  /**
   * Applies the container, parent, predecessor, timestamp and history changes as one combined
   * update on the moved document.
   */
  def movePartToNewParent(user: User, m: MoveTask, newDependsOnId: String, newLoc: String): ELM[Unit] = {
    val filter = Eq("_id", BsonString(m.partInfo.partId))

    val setContainer   = Set("containerId", BsonString(m.containerId))
    val setParent      = Set("parentId", BsonString(m.parentId))
    val setDependsOnId = Set("dependsOnId", BsonString(newDependsOnId))
    val setModified    = CurrentTimestamp("lastModified")
    // The history entry records the mover's name, epoch milliseconds and the location label from
    // `newLocation`.
    val addHistory     = Push("history", Document(
      "who" -> user.name,
      "when" -> BsonInt64(System.currentTimeMillis),
      "what" -> "move-task",
      "to"   -> s"Now child of $newLoc"
    ).toBsonDocument)
    val update = Combine(setContainer, setParent, setDependsOnId, setModified, addHistory)

    contentsCltnT
      .flatMap(_.updateOneT(filter, update))
      .as(Right(()))
  }

  def updateParentStatus(m: MoveTask, newStatus: Status): ELM[Unit] =
    // A top-level move has no parent, so the derived status is discarded.
    if (m.parentId == "")
      Task(Right(()))
    else {
      val filter = Eq("_id", BsonString(m.parentId))
      val update = Set("status", BsonString(newStatus.id))
      contentsCltnT
        .flatMap(_.updateOneT(filter, update))
        .as(Right(()))
    }

  // The part that depended on the moved part now depends on the moved part's former predecessor
  def reorganiseDependencies(m: MoveTask, existingRecord: Document): ELM[Unit] = {
    // A missing `dependsOnId` becomes "", which marks the dependent as having no predecessor.
    val oldDependsOnId: String =
      (existingRecord.get[BsonString]("dependsOnId") map { _.getValue }).getOrElse("")

    // `updateOne` re-links at most one part that depended on the moved part.
    val filter = Eq("dependsOnId", BsonString(m.partInfo.partId))
    val update = Set("dependsOnId", BsonString(oldDependsOnId))
    contentsCltnT
      .flatMap(_.updateOneT(filter, update))
      .as(Right(()))
  }

}
