/*
 * Writes task status changes as documents in a Mongo collection and reads them back as a per-day
 * report for one user. On the write side, logStatus resolves the part's linked task and hands the
 * fields to addLog, which inserts one document. On the read side, loadLogs filters by user and
 * date range and turns each document into a Record. It then groups the records by day, keeps each
 * task's latest entry, and attaches the names along the task's path from TaskTreeInfo.
 */
package ambience.task.view

import scala.collection.immutable.List
import scala.collection.immutable.Map

import java.lang.System

import ambience.module.UserDB
import ambience.task.{DailyLog, LinkedTask, LogItem, LogResult, Update, YMD}
import ambience.task.Collections.logsCltnT
import ambience.task.manager.{ContainerManager, ContentsManager}
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexFilter.{And, Eq, Gte, Lte}
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

object LogsManager extends LoggingHelper2 {

  final case class Record(ymd: YMD,
                          containerId: String,
                          containerName: String,
                          taskId: String,
                          taskName: String,
                          when: Long,
                          description: String)
  final case class RequestUserLog(user: String, from: YMD, to: YMD)

  //------------------------------------------------------------------------------------------------------------------

  def logActivity(info: Update.UpdateYMD): Task[Unit] = logStatus(info, "In Progress")

  def logCompletion(info: Update.UpdateYMD): Task[Unit] = logStatus(info, "Completed")

  /**
   * The entry is attributed to the task's assignee, not to whoever made the update, and is stamped
   * with the current wall-clock time. An unknown partId writes nothing: it only logs a warning and
   * completes normally.
   */
  def logStatus(info: Update.UpdateYMD, description: String): Task[Unit] =
    ContentsManager
      .getLinkedTask(info.update.part.partId)
      .flatMap {
        case Some(lt: LinkedTask) =>
          addLog(
            lt.assignedTo,
            info.ymd,
            System.currentTimeMillis(),
            info.update.part.containerId,
            lt._id,
            lt.taskName,
            description
          )
        case None =>
          log.warn(s"PartId ${info.update.part.partId} not found")
          Task.unit
      }

  def addLog(who: String,
             ymd: YMD,
             when: Long,
             containerId: String,
             taskId: String,
             taskName: String,
             description: String): Task[Unit] = {
    val doc = Document(
      "who"         -> BsonString(who),
      "ymd"         -> BsonString(ymd.value),
      "when"        -> BsonInt64(when),
      "containerId" -> BsonString(containerId),
      "taskId"      -> BsonString(taskId),
      "taskName"    -> BsonString(taskName),
      "description" -> BsonString(description)
    )
    logsCltnT.flatMap(_.insertOneT(doc)).void
  }

  def loadLogs(user: UserDB.User, request: RequestUserLog): Task[LogResult] = {
    // The range bounds are compared as stored strings and include both ends, so from and to days
    // are included.
    val filter = And(
      Eq("who", BsonString(request.user)),
      Gte("ymd", BsonString(request.from.value)),
      Lte("ymd", BsonString(request.to.value))
    )
    for {
      containerMap <- ContainerManager.getContainerMap()
      // Documents that buildRecord cannot turn into a Record yield an empty Observable, so they
      // are dropped silently and never fail the load.
      records      <- logsCltnT.flatMap(_.findO(filter).flatMap(buildRecord(containerMap)).toListL)
      ttInfo       <- TaskTreeInfo .build(user, records)
      // Days come out in the order of the groupBy Map, not sorted by date.
      results      <- Task(
                        LogResult(
                          request.user,
                          records.groupBy(_.ymd).toList.map(buildDailyLog(ttInfo))
                        )
                      )
      _            <- Task(log.info(s"Organised ${records.size} records into ${results.items.size} days"))
    } yield results

  }

  def buildDailyLog(ttInfo: TaskTreeInfo)(pair: (YMD, List[Record])): DailyLog =
    addTaskTreeInfo(ttInfo)(
      retainLastPerDay(
        DailyLog(
          pair._1,
          pair._2.map { r =>
            // fullPath starts empty here and is filled in later by addTaskTreeInfo.
            LogItem(r.containerId, r.containerName, r.taskId, r.taskName, List(), r.when, r.description)
          }
        )
      )
    )

  // Keeps only the latest entry for each task
  def retainLastPerDay(dl: DailyLog): DailyLog = {
    // Example: items for task A at when 5 and 9 and for task B at 3 leave A@9 and B@3. If two
    // items share the same when, the stable sort keeps the later one in the original order. The
    // order of the surviving items follows the groupBy Map, not time.
    val newItems = dl.items.groupBy(_.taskId).flatMap {
      case (_, items) => items.sortBy(_.when).lastOption
    }
    dl.copy(items = newItems.toList)
  }

  def addTaskTreeInfo(ttInfo: TaskTreeInfo)(dl: DailyLog): DailyLog =
    dl.copy(items = dl.items.map(addToLogItem(ttInfo)))

  def addToLogItem(ttInfo: TaskTreeInfo)(logItem: LogItem): LogItem = {
    val fullPath = getFullPath(ttInfo, logItem)
    logItem.copy(fullPath = fullPath)
  }

  def getFullPath(info: TaskTreeInfo, item: LogItem): List[String] =
    // A container missing from the tree info gives an empty path rather than an error.
    info.map.get(item.containerId) match {
      case Some(pt) => getFullPath(pt, item)
      case None     => List()
    }

  def getFullPath(pt: FullPath.Info, item: LogItem): List[String] =
    pt.getFullPath(item.taskId).map(_.part.name)

  def buildRecord(containerMap: Map[String, String])(doc: Document): Observable[Record] = {
    // Each step yields None if the field is absent or has a different BSON type, if ymd fails to
    // parse, or if containerId is not in containerMap. Any such None drops the whole record.
    val ret = for {
      ymd         <- doc.get[BsonString]("ymd").flatMap(b => YMD(b.getValue).toOption)
      containerId <- doc.get[BsonString]("containerId").map(_.getValue)
      containerName <- containerMap.get(containerId)
      when        <- doc.get[BsonInt64]("when").map(_.getValue)
      taskId      <- doc.get[BsonString]("taskId").map(_.getValue)
      taskName    <- doc.get[BsonString]("taskName").map(_.getValue)
      description <- doc.get[BsonString]("description").map(_.getValue)
    } yield Record(ymd, containerId, containerName, taskId, taskName, when, description)
    Observable.fromIterable(ret)
  }

}
