/*
 * An ETL step that, for each record, reads a container name from a configured field and moves that
 * container's completed and cancelled parts into a new archive container named after the previous
 * month. build decodes the step settings, and run then processes each record: it looks up and
 * loads the container, creates the archive, and splits the part tree. Finished parts are written
 * to the archive, the original container is pruned and rewired, and comments and logs are copied
 * for cloned parts. Each stage is chained through EitherTELM, so a Left ends the chain. The record
 * gains archiveCount on success or archiveError on failure.
 */
package ambience.task.etl

import java.time.LocalDate
import java.util.UUID

import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexFilter, CodexFindOptions, CodexUpdate}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt32, BsonString}
import org.mongodb.scala.bson.collection.Document

import ambience.arch.{Arch, EitherTELM, RUnit, TELM, TELMU, TRUnit, right}
import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.module.UserDB
import ambience.panel.Panel
import ambience.panel.Panel.SelectChoice
import ambience.task.Collections._
import ambience.task.manager.{ContainerManager, ContentsManager}
import ambience.task.{DocumentBuilder, History, Part, PartTree, Status}

object ArchiveFinished extends PanelBuilder with LoggingHelper2 {
  /**
   * containerField defaults to empty so that InfoJson can supply defaults when it is deep-merged
   * with partial step JSON.
   */
  final case class Info(containerField: String = "")

  val stepType = ETLStepType("task.ArchiveFinished")

  /**
   * Parts with these statuses go to the archive; testRetain is the negation of this test.
   */
  val ArchiveStatuses: Set[Status] = Set(Status.Completed, Status.Cancelled)

  val InfoJson = Info().asJson

  val InvalidTo: Set[Status] = Set(Status.NotStarted)

  /**
   * The leading empty id gives an extra blank choice ahead of every status.
   */
  val FromStatusChoices: List[SelectChoice] =
    ("" :: Status.all.map(_.id)).
    map { id => SelectChoice(id, Json.fromString(id)) }

  /**
   * NotStarted is excluded as a target status.
   */
  val ToStatusChoices: List[SelectChoice] =
    Status.all.filterNot(InvalidTo.contains).
    map { s  => SelectChoice(s.id, Json.fromString(s.id)) }

  final case class TaskDef(
    taskId:        String,
    currentStatus: Status,
    containerId:   String,
    assignedTo:    String
  )

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    // Merging onto the defaults fills in missing keys; if decoding still fails, the panel falls
    // back to a blank Info.
    val info = InfoJson.deepMerge(step.json).as[Info].toOption getOrElse Info()
    val containerField = PanelItem.text("containerField", "Task List Field", info.containerField)
    Task(Panel(containerField :: Nil))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // A decode failure reaches the caller as a Left holding the circe error message rather than
      // as a failed Task.
      InfoJson.deepMerge(results).as[Info].
      bimap(_.message, info => step.copy(json = info.asJson))
    }

  /**
   * A step whose JSON does not decode into Info fails at build time through error(step, err),
   * before any record is read.
   */
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    InfoJson.deepMerge(step.json).as[Info].
    bimap(
      err  => error(step, err),
      info => observable => run(cxt)(info)(observable)
    )

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time in stream order, so two records never archive
    // concurrently.
    from.mapEval(doc => run(cxt, info)(doc))

  def run(cxt: Builder.Context, info: Info)(doc: ETLRecord): Task[ETLRecord] =
    // A record without the configured field is not archived; it only has an error logged against
    // it.
    BsonETL.getString(doc, info.containerField) match {
      case Some(containerName) =>
        run(cxt, doc, containerName.getValue)
      case None =>
        cxt.logRecord(doc, LogMessage.Error(s"Missing field ${info.containerField}"))
    }

  /**
   * createArchive refuses a name that already exists, so archiving the same container twice in one
   * month gives archiveError on the second run.
   */
  def run(cxt: Builder.Context, doc: ETLRecord, containerName: String): Task[ETLRecord] = {
    val eCount =
      for {
        containerMap <- EitherTELM(getContainerMap())
        containerId  <- EitherTELM(getContainerId(containerMap, containerName))
        current      <- EitherTELM(loadContainer(cxt.user, containerId))
        last         <- EitherTELM(createArchive(cxt.user, containerMap, buildAddInfo(containerId, containerName)))
        result       <- EitherTELM(archive(cxt, current, last))
      } yield result

    eCount.value.map {
      // The count is newIdsMap.size: every archived leaf plus its parents, including parents that
      // were cloned.
      case Right(count) => doc.updated("archiveCount" -> BsonInt32(count))
      case Left(err)    => doc.updated("archiveError" -> err.msg)
    }
  }

  def buildAddInfo(containerId: String, containerName: String): ContainerManager.AddInfo =
    ContainerManager.AddInfo(
      lastName(containerName), description(containerName), Some(containerId)
    )

  /**
   * Example: parent P has children A (Completed) and B (in progress). The archive side has ids
   * {A,P} and the retain side {B,P}, so P is a duplicate. The archive gets A moved with its own id
   * and a copy of P under a fresh UUID, and the count is 2.
   */
  def archive(cxt: Builder.Context, current: PartTree, archiveTree: PartTree): TELM[Int] = {
    val invCurrent = InvertedTree.invert(current)
    val retain     = InvertedTree.retainParts(invCurrent, testRetain)
    val archive    = InvertedTree.retainParts(invCurrent, part => !testRetain(part))

    val retainParents  = retain.leaves.flatMap(_.parents).toSet
    val archiveParents = archive.leaves.flatMap(_.parents).toSet
    val allArchiveIds  = archive.leaves.map(_.pti._id).toSet ++ archiveParents
    val allRetainIds   = retain.leaves.map(_.pti._id).toSet ++ retainParents

    // A duplicate is an id needed by both trees, typically a parent that has both finished and
    // unfinished children.
    val allDuplicateIds = allArchiveIds intersect allRetainIds
    log.info(s"duplicates [${allDuplicateIds.size}]: ${allDuplicateIds.toList.sorted.mkString(",")}")

    // Only non-duplicate ids keep their document; writeMove replaces those in place by _id.
    val allMoveIds = allArchiveIds -- allDuplicateIds

    // Parts needed by both trees get a fresh id in the archive copy
    val newIdsMap =
      allArchiveIds.
      map(id => id -> (if (allDuplicateIds.contains(id)) UUID.randomUUID.toString else id)).
      toMap
    log.info(s"newIdsMap = $newIdsMap")

    val clonedArchive  = CloneTree(newIdsMap, current, archiveTree.containerId)
    val retainedArchive = RetainTree(allRetainIds, current)

    // writeArchive must run before updateOriginal. updateOriginal deletes any document in the
    // original container whose id is not retained, so running it first would leave writeMove with
    // no document to replace.
    val io =
      for {
        _ <- EitherTELM(writeArchive(cxt.user, clonedArchive, allMoveIds))
        _ <- EitherTELM(updateOriginal(retainedArchive))
        _ <- EitherTELM(cloneCommentsAndLogs(archiveTree.containerId, newIdsMap))
      } yield newIdsMap.size

    io.value
  }

  def testRetain(part: Part): Boolean = !ArchiveStatuses.contains(part.status)

  /**
   * Every archived part gets a history entry, and then the parts are split by id into moves (kept
   * document) and clones (new document).
   */
  def writeArchive(user: UserDB.User, tree: PartTree, allMoveIds: Set[String]): TELMU = {
    val allParts = CloneTree.getAllParts(tree)
    // One timestamp is shared by all history entries written in this run.
    val ts = System.currentTimeMillis
    val parts = allParts.map(withHistory(user, ts))
    val (moves, clones) = parts.partition(p => allMoveIds.contains(p._id))
    log.info(s"writeArchive got ${clones.size} clones and ${moves.size} moves")
    log.info(s"clones: ${clones.map(_._id).sorted.mkString(",")}")
    log.info(s"moves: ${moves.map(_._id).sorted.mkString(",")}")
    val io =
      for {
        _ <- EitherTELM(writeClones(clones))
        _ <- EitherTELM(writeMoves(moves))
      } yield ()
    io.value
  }

  def writeClones(parts: Vector[Part]): TELMU =
    // Empty input is skipped because the MongoDB driver's insertMany rejects an empty list.
    if (parts.nonEmpty) {
      val docs = parts.map(DocumentBuilder.apply)
      contentsCltnT.
      flatMap(_.insertManyT(docs)).
      map { _ =>
        log.info(s"Written ${docs.size} new archived tasks")
        RUnit
      }
    }
    else TRUnit

  def writeMoves(parts: Vector[Part]): TELMU =
    if (parts.nonEmpty) {
      writeMoves(parts.toList).
      map { ret =>
        log.info(s"Written ${parts.size} moved archived tasks")
        ret
      }
    }
    else TRUnit

  /**
   * Replacements run sequentially through recursion, one round trip per part.
   */
  def writeMoves(parts: List[Part]): TELMU =
    parts match {
      case Nil =>
        TRUnit
      case head :: tail =>
        writeMove(DocumentBuilder(head)).
        flatMap { _ => writeMoves(tail) }
    }

  def writeMove(doc: Document): Task[Unit] =
    contentsCltnT.
    flatMap(_.replaceOneT(CodexFilter.Eq("_id", doc("_id")), doc)).
    map { reply =>
      // Any result other than exactly one modified document is only logged, not treated as a
      // failure.
      if (reply.getModifiedCount != 1)
        log.warn(s"writeMove ${doc("_id")} modified = ${reply.getModifiedCount}")
    }

  // Only parts that were given a new id need their comments and logs copied
  def cloneCommentsAndLogs(containerId: String, idMap: Map[String, String]): TELMU = {
    // Identity pairs are parts that were moved under their own id; their comments and logs stay
    // attached without copying.
    val cloneIds = idMap.filter(kv => kv._1 != kv._2).toList
    cloneCommentsAndLogs(containerId, cloneIds)
  }

  /**
   * Pairs are processed sequentially, with each part's comments and then logs finished before the
   * next pair starts.
   */
  def cloneCommentsAndLogs(containerId: String, ids: List[(String, String)]): TELMU =
    ids match {
      case Nil =>
        TRUnit
      case head :: tail =>
        cloneCommentsAndLogs(head._1, head._2, containerId).
        flatMap { _ =>
          cloneCommentsAndLogs(containerId, tail)
        }
    }

  def cloneCommentsAndLogs(from: String, to: String, containerId: String): TELMU =
    cloneComments(from, to).
    flatMap { _ => cloneLogs(from, to, containerId).map(_ => RUnit) }

  def cloneComments(from: String, to: String): Task[Unit] =
    for {
      cltn <- commentsCltnT
      docs <- cltn.findO(CodexFilter.Eq("partId", BsonString(from))).toListL
      // Each copy gets a new _id so the insert does not collide with the original comment, which
      // stays on the source part.
      updated <- Task { docs.map(_.updated("_id" -> UUID.randomUUID.toString, "partId" -> to)) }
      _ <-
      if (updated.nonEmpty) commentsCltnT.flatMap(_.insertManyT(updated))
      else Task.unit
    } yield ()

  def cloneLogs(from: String, to: String, containerId: String): Task[Unit] =
    for {
      cltn <- logsCltnT
      docs <- cltn.findO(CodexFilter.Eq("taskId", BsonString(from))).toListL
      // Copied logs are also pointed at the archive container, not just the new task id.
      updated <- Task {
        docs.map(
          _.updated(
            "_id" -> UUID.randomUUID.toString,
            "taskId" -> to,
            "containerId" -> containerId
          )
        )
      }
      _ <-
      if (updated.nonEmpty) logsCltnT.flatMap(_.insertManyT(updated))
      else Task.unit
    } yield ()

  def updateOriginal(tree: PartTree): TELM[Unit] = {
    // The lookup maps each retained part's id to its dependsOnId, which is used to rewrite or
    // delete documents in the original container.
    val parts = CloneTree.getAllParts(tree)
    val lookup = parts.map(part => part._id -> part.dependsOnId).toMap

    // Only _id is fetched, since doUpdate needs nothing else from each document.
    val options = CodexFindOptions.projections(CodexFindOptions.Retain("_id"))
    val task =
      for {
        cltn <- contentsCltnT
        all  <- cltn.findO(CodexFilter.Eq("containerId", BsonString(tree.containerId)), options).toListL
        _    <- updateOriginals(all, lookup)
      } yield ()
    task.as(RUnit)
  }

  def updateOriginals(all: List[Document], lookup: Map[String, String]): Task[Unit] =
    all match {
      case Nil =>
        Task.unit
      case head :: tail =>
        // Updates run one document at a time, in the order the find returned them.
        doUpdate(head, lookup).flatMap { _ => updateOriginals(tail, lookup) }
    }

  // Parts missing from the retained tree are removed from the original container
  def doUpdate(doc: Document, lookup: Map[String, String]): Task[Unit] =
    contentsCltnT.flatMap { cltn =>
      // Documents whose _id is absent or not a string are left untouched.
      doc.get[BsonString]("_id") match {
        case Some(key) =>
          lookup.get(key.getValue) match {
            case Some(dependsOn) =>
              // A retained part's dependsOnId is overwritten with the value from the retained
              // tree, which may differ from what is stored.
              cltn.updateOneT(CodexFilter.Eq("_id", key), CodexUpdate.Set("dependsOnId", BsonString(dependsOn))).void
            case None =>
              cltn.deleteOneT(CodexFilter.Eq("_id", key)).void
          }
        case None =>
          Task.unit
      }
    }

  def withHistory(user: UserDB.User, now: Long)(part: Part): Part = {
    val part1 =
      // Parts that are not already finished are forced to Completed with their own history entry.
      // This includes a cloned parent such as P in the archive example above.
      if (!ArchiveStatuses.contains(part.status))
        part.copy(
          history = part.history :+
            History(user.name, now, "set-status to Completed", Some("Completed")),
          status = Status.Completed
        )
      else part
    // The Archived entry is appended to every part, whether or not its status was changed.
    part1.copy(
      history = part1.history :+ History(user.name, now, "Archived", None)
    )
  }

  def getContainerMap(): TELM[Map[String, String]] =
    // The map is always wrapped as Right, so a failure in ContainerManager surfaces as a failed
    // Task rather than a Left.
    ContainerManager.getContainerMap().map(m => right(m))

  def getContainerId(containerMap: Map[String, String], name: String): TELM[String] =
    Task {
      // Keys are container ids and values are names; if several ids share a name, the first one
      // find meets is used.
      containerMap.find(_._2 == name).map(_._1).
      toRight(LogMessage.Error(s"Container $name not found"))
    }

  def loadContainer(user: UserDB.User, containerId: String): TELM[PartTree] =
    ContentsManager.getPartTree(user, containerId)

  def createArchive(
    user: UserDB.User,
    containerMap: Map[String, String],
    addInfo: ContainerManager.AddInfo
  ): TELM[PartTree] =
    // The archive name is checked against existing container names before a new container is
    // created.
    containerMap.find(_._2 == addInfo.name).map(_._1) match {
      case Some(_) =>
        Task.now(Left(LogMessage.Error(s"Archive ${addInfo.name} already exists")))
      case None =>
        ContainerManager.addContainer(user, addInfo).map {
          // A new archive starts as an empty tree under the returned id, and the caller uses only
          // its containerId.
          case Right(uuid) => Right(PartTree(uuid, Vector.empty))
          case Left(msg)   => Left(msg)
        }
    }

  // Archives are named after the previous month
  def lastName(containerName: String): String = {
    // LocalDate.now uses the system default time zone. A run during March gives
    // "<name>-Archive-<year>-" followed by month 2 passed through Arch.pad2.
    val lastMonth = LocalDate.now.minusMonths(1)
    val year = lastMonth.getYear
    val month = Arch.pad2(lastMonth.getMonthValue)
    s"$containerName-Archive-$year-$month"
  }

  def description(containerName: String): String =
    s"Archive of $containerName"
}
