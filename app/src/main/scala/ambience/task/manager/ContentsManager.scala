/*
 * Reads and writes task parts kept in the contents collection, where each part is stored as a
 * document with its container and parent ids. Most reads first require getContainerO or
 * getContainerT to yield the part's container. Read paths stream matching documents through
 * builders, and they log and drop any document that fails to decode; getTaskView also assembles a
 * part's parent, first blocker, sorted subtasks, blocked tasks and comments. Write paths chain
 * their steps in EitherT, so the first Left stops the later steps and becomes the returned
 * LogMessage. Attachments live in a binary store location, and helpers append history entries and
 * mail a part's watchers, leaving out the user who acted.
 */
package ambience.task.manager

import ambience.api.BinaryStore.{Content, ContentId, Location, LocationId}
import ambience.api.Messages.Message
import ambience.api.{BinaryStore, Messages}
import ambience.module.ProjectConfig
import ambience.module.UserDB.User
import ambience.task.Status.{Completed, InProgress, NotStarted}
import ambience.task.Update.{AddAttachment, PartInfo, RemoveAttachment, SetStatus, UpdateYMD}
import ambience.task._
import ambience.task.Collections.contentsCltnT
import ambience.task.manager.CommentsManager.loadCommentsT
import ambience.task.manager.ContainerManager.{getContainerO, getContainerT}
import ambience.task.UpdateUtil.escape
import ambience.task.WatcherSupport.{getUserNameToIdMap, getWatchers}
import ambience.task.view.LogsManager.{logActivity, logCompletion}
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LogMessage.{LogMessageList, Error => LMError}
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import com.alvator.codex.{CodexFilter, CodexFindOptions, CodexUpdate}
import com.alvator.gravity.Gravity.FileUploadItem
import io.circe.Decoder._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonInt64, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Either

object ContentsManager extends LoggingHelper2 {
	/**
	 * Shared success value for steps whose own result only signals completion, such as removing
	 * content from the store.
	 */
	val RightLogMessageNone: Either[LogMessage, LogMessage] = Right(LogMessage.None)

	/**
	 * Lazy, so ProjectConfig is fetched from Elixir only when buildMessage first needs it to build
	 * a task link.
	 */
	lazy val WebURL : String = Elixir.get[ProjectConfig].WebURL

	/**
	 * Matching on containerId as well as _id means a part id from another container finds nothing.
	 */
	def buildFilter(partInfo: PartInfo): CodexFilter =
		CodexFilter.And (
			CodexFilter.Eq("_id", BsonString(partInfo.partId)),
			CodexFilter.Eq("containerId", BsonString(partInfo.containerId))
		)

	/**
	 * Memoized, so the location lookup and its log line run once and later callers reuse the same
	 * Either, including a Left when the configured store is missing.
	 */
	lazy val OptStoreT: Task[Either[LogMessage, Location]] = {
		val projectConfig = Elixir.get[ProjectConfig]
		val locId = projectConfig.config.getString("ambience.modules.task-manager.binary-store")
		val optStore = Elixir.get[BinaryStore].location(LocationId(locId))
		optStore.map{
			case Some(store) =>
				log.info(s"Using binary store $locId")
				Right(store)
			case None =>
				log.error(s"Binary store $locId not found")
				Left(LMError("No binary store available"))
		}.memoize
	}

	/**
	 * Only the first container emission matters; if there is none, the tree is not loaded and a
	 * Left is returned.
	 */
	def getPartTree(user: User, containerId: String): Task[Either[LogMessage, PartTree]] =
		getContainerO(user, containerId).firstOptionL.flatMap {
			case Some(_) =>
				log.debug(s"getPartTree loading $containerId")
				val docs = contentsCltnT.flatMap(_.findO(CodexFilter.Eq("containerId", BsonString(containerId))).toListL)
				for(list <- docs) yield {
					// separate splits decode results, so one bad document among ten makes the
					// whole call a Left listing that single error, and no partial tree is
					// returned.
					val (left, right) = list.map(PartBuilder(_, fullHistory = false)).separate
					log.debug(s"getPartTree loaded ${list.length} parts (${left.length}/${right.length})")
					if (left.nonEmpty)
						Left(LogMessageList(left))
					else
						TreeBuilder.build(containerId, right.toVector)
				}
			case None =>
				Task.now(Left(LMError(s"Container $containerId not available")))
		}

	/**
	 * The rest of the comprehension runs once per element getContainerO emits, so an empty
	 * container stream yields no parts.
	 */
	def getParts(user: User, containerId: String, parentId: String): Observable[Part] = {
		val filter = CodexFilter.And(
			CodexFilter.Eq("containerId", BsonString(containerId)),
			CodexFilter.Eq("parentId", BsonString(parentId))
		)
		for(
			_ <- getContainerO(user, containerId);
			_ <- Observable(log.debug(s"getParts loading $containerId with parentId=$parentId"));
			contentsCltn <- Observable.fromTask(contentsCltnT);
			doc <- contentsCltn.findO(filter);
			part <- PartBuilder(doc, fullHistory = false) match {
				case Right(part) =>
					Observable.now(part)
				case Left(err) =>
					log.error(s"getParts(${user.name},$containerId,$parentId): $err")
					Observable.empty
			}
		) yield part
	}

	/**
	 * Same shape as getParts, but the projection reads only the fields PartIdNameBuilder needs.
	 */
	def getPartIdNames(user: User, containerId: String, parentId: String): Observable[PartIdName] = {
		val filter = CodexFilter.And(
			CodexFilter.Eq("containerId", BsonString(containerId)),
			CodexFilter.Eq("parentId", BsonString(parentId))
		)
		for (
			_ <- getContainerO(user, containerId);
			_ <- Observable(log.debug(s"getPartIdNames loading $containerId with parentId=$parentId"));
			contentsCltn <- Observable.fromTask(contentsCltnT);
			doc <- contentsCltn.findO(filter, CodexFindOptions.projections(PartIdNameBuilder.projection));
			part <- PartIdNameBuilder(doc) match {
				case Right(part) =>
					Observable.now(part)
				case Left(err) =>
					log.error(s"getPartIdNames(${user.name},$containerId,$parentId): $err")
					Observable.empty
			}
		) yield part
	}

	/**
	 * Every part with that name under the parent yields a PartInfo, so duplicate names give
	 * several; a document without a string _id contributes none.
	 */
	def getPartInfosByName(user: User, containerId: String, parentId: String, partName:String): Observable[PartInfo] = {
		val filter = CodexFilter.And(
			CodexFilter.Eq("containerId", BsonString(containerId)),
			CodexFilter.Eq("parentId", BsonString(parentId)),
			CodexFilter.Eq("name", BsonString(partName))
		)
		for (
			_ <- getContainerO(user, containerId);
			_ <- Observable(log.debug(s"getParts loading $containerId with part name=$partName"));
			contentsCltn <- Observable.fromTask(contentsCltnT);
			doc <- contentsCltn.findO(filter);
			partInfo <- Observable.fromIterable(doc.get[BsonString]("_id").map(bs => PartInfo(containerId, bs.getValue)))
		) yield partInfo
	}

	/**
	 * The part is found by _id alone and its container is checked afterwards from
	 * part.containerId; if the part fails to decode or the container stream is empty, the result
	 * is None.
	 */
	def getTaskView(user: User, partId: String): Task[Option[TaskView]] = {
		val ret = for(
			_ <- Observable(log.info(s"getTaskView loading $partId"));
			contentsCltn <- Observable.fromTask(contentsCltnT);
			doc <- contentsCltn.findO(CodexFilter.Eq("_id", BsonString(partId)));
			part <- PartBuilder(doc, fullHistory = true) match {
				case Right(part) =>
					Observable.now(part)
				case Left(err) =>
					log.error(s"getPart(${user.name},$partId): $err")
					Observable.empty
			};
			tcJson <- getContainerO(user, part.containerId);
			parentTask <- getParentView(part);
			blockerTask <- getBlockerView(part);
			contentsCltn <- Observable.fromTask(contentsCltnT);
			subTasks <- Observable.fromTask {
				// Children are found by parentId; a document the builder cannot turn into a task
				// is dropped.
				contentsCltn.findO(CodexFilter.Eq("parentId", BsonString(partId))).toListL.map(_.flatMap(DependentLinkedTaskBuilder(_)))
			};
			blockedTasks <- Observable.fromTask {
				contentsCltn.findO(CodexFilter.Eq("blockers", BsonString(partId))).toListL.map(_.flatMap(LinkedTaskBuilder(_)))
			};
			comments <- Observable.fromTask(loadCommentsT(partId))
		) yield {
			// A container JSON without a string name gives an empty container name rather than a
			// failure.
			val container = tcJson.hcursor.downField("name").as[String].getOrElse("")
			TaskView(container, part, parentTask, blockerTask, sort(subTasks), blockedTasks, comments)
		}
		ret.firstOptionL
	}

	/**
	 * If DependencySorter returns a Left, the error is logged and the tasks keep their query
	 * order.
	 */
	def sort(tasks: List[DependentLinkedTask]): List[LinkedTask] = DependencySorter.sort(tasks.toVector) match {
		case Right(v) =>
			v.map(_.asLinkedTask).toList
		case Left(err) =>
			log.error(s"Can't sort tasks: $err")
			tasks.map(_.asLinkedTask)
	}

	def getParentView(part: Part): Observable[Option[LinkedTask]] =
		// An empty parentId marks a top-level part, which has no parent view.
		if(part.parentId != "")
			Observable.fromTask(getLinkedTask(part.parentId))
		else
			Observable.now(None)

	def getBlockerView(part: Part): Observable[Option[LinkedTask]] =
		// Only the first blocker is shown, even when a part lists several.
		part.blockers.headOption match {
			case Some(blocker) =>
				Observable.fromTask(
					contentsCltnT.flatMap(_.findO(CodexFilter.Eq("_id", BsonString(blocker.id))).firstOptionL)
						.map(_.flatMap(doc => LinkedTaskBuilder(doc)))
				)
			case None =>
				Observable.now(None)
		}

	def getLinkedTask(partId: String) : Task[Option[LinkedTask]] =
		contentsCltnT.flatMap(_.findO(CodexFilter.Eq("_id", BsonString(partId))).firstOptionL)
			.map(_.flatMap(doc => LinkedTaskBuilder(doc)))

	/**
	 * Order matters: the container and both referenced parts are checked before anything is
	 * written, and empty parentId or dependsOnId pass the check. Watchers are set from the
	 * description only after the insert succeeds.
	 */
	def add(user: User, addInfo: Add): Task[LogMessage] = {
		val ret = for(
			_ <- logET(s"Adding child of ${addInfo.containerId}:${addInfo.parentId} ${addInfo.name}");
			_ <- EitherT(getContainerT(user, addInfo.containerId));
			_ <- EitherT(isValidPartT(addInfo.containerId, addInfo.parentId));
			_ <- EitherT(isValidPartT(addInfo.containerId, addInfo.dependsOnId));
			partId <- EitherT(doAdd(user, addInfo));
			_ <- EitherT(WatcherSupport.setWatchers(partId, addInfo.description).as(().asRight[LogMessage]))
		) yield LogMessage.None
		// merge turns either the failing step's message or the LogMessage.None success into one
		// value.
		ret.value.map(_.merge)
	}

	/**
	 * The user activity log is written only after the update itself has succeeded.
	 */
	def applyUpdate(user: User, updateYmd: UpdateYMD): Task[LogMessage] = {
		val update = updateYmd.update
		val ret = for(
			_ <- logET(s"Updating ${update.part.containerId}:${update.part.partId} ${update.typeId}");
			_ <- EitherT(getContainerT(user, update.part.containerId));
			_ <- EitherT(doApplyUpdate(user, update));
			_ <- EitherT(doUpdateUserLogs(user, updateYmd))
		) yield LogMessage.None
		ret.value.map(_.merge)
	}

	def addAttachment(user: User, containerId: String, partId: String, file: FileUploadItem): Task[LogMessage] = {
		// mimeType is included only when the upload carries a content type.
		val md: List[(String, String)] = List(
			Some("user" -> user.name),
			Some("filename" -> file.filename),
			file.optContentType.map("mimeType" -> _)
		).flatten
		val metadata: Json = Json.fromFields(md.map{case (k,v) => (k, Json.fromString(v))})
		// The store is resolved before the container check, so a missing store fails the call
		// first.
		val ret = for(
			_ <- logET(s"Adding attachment to $containerId:$partId ${file.name} (${file.length} bytes)");
			store <- EitherT(OptStoreT);
			_ <- EitherT(getContainerT(user, containerId));
			_ <- EitherT(isRequiredValidPartT(containerId, partId, "attachment"));
			metadata <- EitherT(Task.now(Right[LogMessage, Json](metadata)));
			attachment <- EitherT(createAttachment(store, file, metadata));
			_ <- EitherT(doApplyUpdate(user, AddAttachment(PartInfo(containerId, partId), attachment)))
		) yield LogMessage.None
		ret.value.map(_.merge)
	}

	/**
	 * The store comes from the id recorded in the attachment, not from the configured store, so
	 * content saved under an earlier configuration can still be removed.
	 */
	def deleteAttachment(user: User, containerId: String, partId: String, a: Attachment): Task[LogMessage] = {
		val ret = for(
			store <- EitherT(loadStore(a.store));
			_ <- logET(s"Removing attachment from $containerId:$partId ${a.filename} (${a.length} bytes)");
			_ <- EitherT(getContainerT(user, containerId));
			_ <- EitherT(isRequiredValidPartT(containerId, partId, "attachment"));
			message <- EitherT(store.remove(ContentId(a.contentId)).as(RightLogMessageNone));
			_ <- EitherT(doApplyUpdate(user, RemoveAttachment(PartInfo(containerId, partId), a)))
		) yield LogMessage.None
		ret.value.map(_.merge)
	}

	/**
	 * Before the insert, the one part in the container that depended on add.dependsOnId is
	 * repointed to the new id. For example, if C depends on A and B is added with dependsOnId A, C
	 * then depends on B.
	 */
	def doAdd(user: User, add: Add): Task[Either[LogMessage, String]] = for(
		uuid <- Task(java.util.UUID.randomUUID.toString);
		doc <- Task(buildAddDoc(user.name, uuid, add));
		_ <- updateDependsOnId(add.containerId, add.dependsOnId, uuid);
		_ <- contentsCltnT.flatMap(_.insertOneT(doc))
	) yield
		Right(uuid)

	def doApplyUpdate(user: User, update:Update): Task[Either[LogMessage, Unit]] =
		Updater(user, update)

	/**
	 * Only SetStatus to InProgress or Completed writes a user log; every other update succeeds
	 * without writing one.
	 */
	def doUpdateUserLogs(user: User, update: UpdateYMD): Task[Either[LogMessage, Unit]] = update.update match {
		case ss: SetStatus =>
			log.info(s"Updating user logs with ${ss.value}")
			ss.value match {
				case InProgress =>
					for(r <- logActivity(update)) yield Right(r)
				case Completed =>
					for(r <- logCompletion(update)) yield Right(r)
				case _ =>
					Task(Right(()))
			}
		case _ =>
			Task(Right(()))
	}

	/**
	 * An empty was means the new part depends on nothing, so no other part is touched.
	 */
	def updateDependsOnId(containerId: String, was: String, now: String): Task[Unit] =
		if (was != "") {
			val filter = CodexFilter.And(
				CodexFilter.Eq("containerId", BsonString(containerId)),
				CodexFilter.Eq("dependsOnId", BsonString(was))
			)
			val update = CodexUpdate.Set("dependsOnId", BsonString(now))
			// updateOneT changes at most one matching document.
			contentsCltnT.flatMap(_.updateOneT(filter, update)).void
		} else
			Task.unit

	/**
	 * A new part starts with a single "Added" history entry at NotStarted and is assigned to the
	 * user who created it.
	 */
	def buildAddDoc(username: String, uuid: String, add: Add): Document = {
		val part = Part(
			_id = uuid,
			containerId = add.containerId,
			parentId = add.parentId,
			dependsOnId = add.dependsOnId,
			name = add.name,
			labels = add.labels.map(Label(_)),
			description = add.description,
			priority = add.priority,
			estimatedTimeUnits = add.estimatedTimeUnits,
			actualTimeUnits = add.actualTimeUnits,
			dueDate = add.dueDate,
			history = Vector(History(username, System.currentTimeMillis, "Added", Some(NotStarted.id))),
			assignedTo=username
		)
		// The document is built from Part's circe JSON, so the stored fields follow that encoder.
		Document(part.asJson.noSpaces)
	}

	def createAttachment(store: Location, item: FileUploadItem, metadata: Json): Task[Either[LogMessage, Attachment]] =
		store.add(Content(item.data, metadata)).map{ contentId =>
			// The attachment records the store id and content id so that deleteAttachment can find
			// the content again through loadStore.
			Right(Attachment(item.filename, item.length, store.id.value, contentId.value))
		}

	/**
	 * The history entry is pushed onto the part's history array, and the call succeeds only if
	 * exactly one document was modified, so an unknown partId gives a Left.
	 */
	def addHistory(user: User, partId: String, what: String): Task[Either[LogMessage, Unit]] = {
		val filter = CodexFilter.Eq("_id", BsonString(partId))
		val doc= Document("who" -> BsonString(user.name), "when" -> BsonInt64(System.currentTimeMillis), "what" -> what)
		val update = CodexUpdate.Push("history", doc.toBsonDocument)

		contentsCltnT.flatMap(_.updateOneT(filter, update)).map{reply =>
			if (reply.getModifiedCount == 1L)
				Right(())
			else {
				Left(LogMessage.Error("Cannot update part history"))
			}
		}
	}

	/**
	 * The user map is loaded before the message is built because watchers are stored by name and
	 * messages go to ids.
	 */
	def notifyWatchers(user: User, partId: String, what: String): Task[Either[LogMessage, Unit]] = {
		val result = for(
			_ <- EitherT(Task {
				log.info(s"notifyWatchers(${user.name}, $partId, $what)")
				().asRight[LogMessage]
			});
			userMap <- EitherT(getUserNameToIdMap.map(_.asRight[LogMessage]));
			msg <- EitherT(buildMessage(user, partId, what, userMap));
			_ <- EitherT(sendMessage(msg))
		) yield ()
		result.value
	}

	def buildMessage(
		user: User,
		partId: String,
		what: String,
		userNameToIdMap: Map[String,String]
	): Task[Either[LogMessage, Message]] = {
		val filter = CodexFilter.Eq("_id", BsonString(partId))
		contentsCltnT.flatMap(_.findO(filter).firstOptionL).map {
			case Some(doc) =>
				val watchers = getWatchers(doc)
				log.info(
					s"Notifying watchers: ${watchers.sorted.mkString(",")}: of action $what by ${user.name}")
				// A part without a name shows as "<unknown>"; the name is escaped inside the HTML
				// body but not in the subject.
				val name = doc.get[BsonString]("name").map(_.getValue).getOrElse("<unknown>")
				val subject = s"Ambience Task: $name"
				val link = s"$WebURL/task-view/$partId/index.html"
				val body = s"""<div><div>Change: $what</div><div>Link: <a href='$link'>${escape(name)}</a></div></div>"""
				// the acting user is not notified of their own change
				val userIds = watchers.toSet - user.name flatMap userNameToIdMap.get
				Right(Message(to = userIds, subject = subject, body = body))
			case None =>
				Left(LMError(s"Part $partId not found"))
		}
	}

	def sendMessage(msg: Message): Task[Either[LogMessage, Unit]] = {
		// No send is attempted when every watcher was dropped, for example when the only watcher
		// is the actor.
		if (msg.to.isEmpty)
			Task.now(Right(()))
		else
			Elixir.get[Messages].send(TaskManagerModule.instance, msg).as(().asRight)
	}

	/**
	 * Watchers named in the comment text are added to the part, and the result of setWatchers is
	 * discarded.
	 */
	def addWatchersFromComment(user: User, partId: String, comment: String): Task[Either[LogMessage, Unit]] =
		WatcherSupport.setWatchers(partId, comment).as(Right(()))

	/**
	 * Unlike isValidPartT, an empty partId is rejected here, because the named component needs a
	 * real part.
	 */
	def isRequiredValidPartT(containerId: String, partId: String, component: String): Task[Either[LogMessage, Unit]] = {
		if (partId.isEmpty)
			Task.now(Left(LMError(s"Empty partId not allowed for $component")))
		else
			isValidPartT(containerId, partId)
	}

	def isValidPartT(containerId: String, partId: String): Task[Either[LogMessage, Unit]] = {
		// An empty partId means "no part" and is accepted without a query.
		if (partId.isEmpty)
			Task.now(Right(()))
		else {
			val filter = buildFilter(PartInfo(containerId, partId))
			// Only existence matters, so the query returns just _id.
			val options = CodexFindOptions.projections(CodexFindOptions.Retain("_id"))
			contentsCltnT.flatMap(_.findO(filter, options).firstOptionL).map(list =>
				if (list.isEmpty)
					Left(LMError(s"Part $partId not found"))
				else
					Right(()))
		}
	}

	/**
	 * msg is by-name, so the string is built only when the task runs.
	 */
	def logET(msg: => String): EitherT[Task, LogMessage, Unit] =
		EitherT(Task {
			log.info(msg)
			Right(())
		})

	/**
	 * Unlike OptStoreT, this lookup is not memoized and runs on every call.
	 */
	def loadStore(locId: String): Task[Either[LogMessage, Location]] =
		Elixir.get[BinaryStore].location(LocationId(locId)).map{
			case Some(store) =>
				Right(store)
			case None =>
				Left(LMError(s"Binary store $locId not found"))
		}
}
