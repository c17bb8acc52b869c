/*
 * Builds a per-assignee workload report from task documents. getUsers loads the container name map
 * and folds each document from findO on the contents collection into a Summary through add. It
 * then answers with the UserInfo values, sorted by name, as JSON. Documents that buildContents
 * cannot turn into Contents leave the summary unchanged.
 */
package ambience
package task
package container

import module.UserDB.User

import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.{Gravity, GravityResponse}

import io.circe.syntax._
import io.circe.generic.auto._

import org.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

class UserManager(module: TaskContainerModule) extends LoggingHelper2 {
  import UserManager._

  def getUsers(user: User): Gravity.Handler = request =>
    ContainerManager.containerNameMapT flatMap { cMap =>
      // The fold's result comes through firstOptionL; when that yields nothing, EmptySummary is
      // used and the response is an empty JSON list.
      val tSummary = Collections.contentsCltnT flatMap (
          _.findO().foldLeft(EmptySummary)(add(cMap)).firstOptionL) map (
          _ getOrElse EmptySummary)
      tSummary map { summary =>
        val list = summary.map.values.toList sortBy (_.name)
        GravityResponse.json(list.asJson)
      }
    }

  def add(cMap: ContainerManager.NameMap)
         (s: Summary, doc: Document): Summary =
    buildContents(cMap, doc) match {
      case Some(contents) =>
        // An assignee's first task starts from a UserInfo with only the name set, zero counts and
        // empty current-task fields.
        val curr = s.map getOrElse (contents.assignedTo,
            UserInfo(contents.assignedTo))
        val newCurr = contents.status match {
          // Every status adds one to tasksAssigned, and InProgress and Paused also count as
          // started: one InProgress task plus one Done task gives tasksStarted 1 and tasksAssigned
          // 2.
          case "InProgress" =>
            // With several InProgress tasks for one assignee, the one folded last sets the current
            // container, part and labels.
            curr.copy(
              containerId = contents.containerId,
              containerName = contents.containerName,
              partId = contents.taskId,
              partName = contents.taskName,
              currentLabels = contents.labels,
              tasksStarted = curr.tasksStarted + 1,
              tasksAssigned = curr.tasksAssigned + 1
            )
          case "Paused" =>
            curr.copy(
              tasksStarted = curr.tasksStarted + 1,
              tasksAssigned = curr.tasksAssigned + 1
            )
          case _ =>
            curr.copy(tasksAssigned = curr.tasksAssigned + 1)
        }
        s.copy(map = s.map + (newCurr.name -> newCurr))
      case None => s
    }

  /**
   * Yields None when a field is absent or of another BSON type, when assignedTo is empty, or when
   * containerId has no entry in cMap.
   */
  def buildContents(cMap: ContainerManager.NameMap, doc: Document): Option[Contents] =
    for {
      taskId <- doc.get[BsonString]("_id") map (_.getValue)
      assignedTo <- doc.get[BsonString]("assignedTo") map (_.getValue) flatMap nonEmptyString
      taskName <- doc.get[BsonString]("name") map (_.getValue)
      labels <- doc.get[BsonArray]("labels") map buildLabels
      containerId <- doc.get[BsonString]("containerId") map (_.getValue)
      containerName <- getContainerName(cMap)(containerId)
      status <- doc.get[BsonString]("status") map (_.getValue)
    } yield Contents(assignedTo, containerId, containerName, taskId, taskName,
        labels, status)

  /**
   * Non-document elements and names that are missing or not strings are dropped, and repeated
   * names collapse in the Set.
   */
  def buildLabels(array: BsonArray): Set[String] =
    (array.getValues.asScala.toList flatMap buildLabel).toSet

  def buildLabel(bv: BsonValue): Option[String] =
    bv match {
      case bd: BsonDocument =>
        Option(bd get "name") flatMap asString
      case _ => None
    }

  def getContainerName(cMap: ContainerManager.NameMap)
        (id: String): Option[String] =
    cMap get ContainerManager.ContainerId(id) map (_.value)

  def nonEmptyString(s: String): Option[String] =
    if (s.nonEmpty) Some(s) else None

  def asString(bv: BsonValue): Option[String] =
    bv match {
      case bs: BsonString => Some(bs.getValue)
      case _ => None
    }
}

object UserManager {
  final case class UserInfo(
      name: String,
      containerId: String = "",
      containerName: String = "",
      partId: String = "",
      partName: String = "",
      currentLabels: Set[String] = Set.empty,
      tasksStarted: Int = 0,
      tasksAssigned: Int = 0
  )

  final case class Summary(map: Map[String, UserInfo])
  val EmptySummary = Summary(Map.empty)

  final case class Contents(
      assignedTo: String,
      containerId: String,
      containerName: String,
      taskId: String,
      taskName: String,
      labels: Set[String],
      status: String
  )
}
