/*
 * Stores CMS pages in the "CMSPages" Mongo collection, lists the pages a user may see, and saves
 * edits as numbered content versions. Reads go through URFilter2 access filters and turn BSON into
 * circe Json, silently dropping any document that fails to parse. Listings are enriched by augment
 * with group and privilege display names, which UnAugmenter strips again before anything is
 * written. Saving an existing page first loads the stored copy, copies its content fields into the
 * incoming json, and then either writes a new version, calls updateNames for the rename, or does
 * both. New versions are numbered per page name: one more than the highest stored contentVersion
 * for that name, or 1.
 */
package ambience.cms.management.pages

import ambience.cms.{GroupId, Lenses, PageInfo}
import ambience.cms.management.pages.PagesManager.GroupInfo
import ambience.cms.management.templates.TemplatesManager
import ambience.cms.management.{CMSManagementModule, HREFUpdater}
import ambience.framework.*
import ambience.module.AmbienceDB
import ambience.module.UserDB.User
import ambience.cms.management.groups.GroupsManager
import com.alvator.api.AuditAPI.{AuditAppender, Component}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.coredata.JsonProcessor.{JsonPath, Remove}
import com.alvator.json.JsonLens
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import io.circe.Json
import io.circe.generic.auto.*
import monix.eval.Task
import monix.execution.Scheduler
import org.bson.conversions.Bson
import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.{Filters, Projections, Sorts, Updates}
import cats.implicits.*
import cats.data.EitherT
import com.alvator.coredata.JsonProcessor
import monocle.POptional

class PagesManager(module: CMSManagementModule)
  extends AuditedUUIDDocumentManager2
    with LoggingHelper2
    with PagesNameUpdater
    with HREFUpdater.Provider:

  implicit val exeCxt: Scheduler = Scheduler.global
  lazy val clock: com.alvator.arch.Clock = com.alvator.arch.Elixir.get[com.alvator.arch.Clock]
  val auditAppender: AuditAppender = module.auditAppender
  val auditComponent: Component = module.AuditComponent

  // Fields that are removed from a page before it is stored
  val UnAugmenter: Json => Json =
    val list = List(
      Remove(JsonPath("privilegeName")),
      Remove(JsonPath("groupName")),
      Remove(JsonPath("groupUrlPrefix")),
      Remove(JsonPath("ownerName")),
      Remove(JsonPath("access.roleNames")))

    // The Remove list is built once and reused for every call.
    json => JsonProcessor.run(list)(json)

  lazy val cltn = RichMongoCollection(module.mongoDB.database.getCollection("CMSPages"))
  lazy val privilegeCltn = RichMongoCollection(module.mongoDB.admin.getCollection("Privileges"))
  /**
   * Most queries below only match documents in which this field exists.
   */
  lazy val uniqueKey = "uniqueKey"
  lazy val extension: String = ".cms-page.json"

  lazy val groupsManager: GroupsManager = GroupsManager(module)
  lazy val templatesManager: TemplatesManager = TemplatesManager(module)

  /**
   * Used on the new-version paths so the saved json no longer carries the stored page's _id.
   */
  def removeId(json: Json): Json =
    JsonProcessor.run(Remove(JsonPath("_id")))(json)

  def deleteAll(user: User, uuids: Set[String]): Task[Either[LogMessage, Unit]] =
    // With an empty set, $in has no values and matches nothing, so nothing is deleted.
    val in: Bson = Filters.in("_id", uuids.toSeq.map(BsonString(_)) *)

    val ret: Task[Either[LogMessage, Unit]] = for
      _ <- logInfo(s"deleting $uuids")
      // The owner filter restricts deletion to the user's own pages; ids they don't own are
      // skipped silently, and the delete count is ignored, so the result is Right even when
      // nothing was removed.
      result <- cltn.deleteManyT(Filters.and(in, UUIDDocumentManager2.owner(user)))

    yield Right(())

    // Any exception becomes a generic Left; the cause is not kept.
    ret.onErrorRecover:
      case _: Throwable => Left(LogMessage.Error("DeleteAll failed"))

  /**
   * Applies no user access filter; results are sorted by name, and documents that fail to parse
   * are dropped.
   */
  def getByGroup(groupId: GroupId): Task[List[Json]] =
    val groupFilter: Bson = Filters.eq("group", BsonString(groupId.value))
    for
      reply <- cltn.findO(
        Filters.and(DocumentManager2.exists(uniqueKey), groupFilter),
        FindOptions.sorts(Sorts.ascending("name"))).toListL
      res = reply.map(_.toJson()).flatMap(io.circe.parser.parse(_).toOption)
    yield res

  /**
   * Same query as above, but narrowed by the user's access filter.
   */
  def getByGroup(user: User, groupId: GroupId): Task[List[Json]] =
    for

      filter: Bson <- URFilter2.accessFilterT(user)

      groupFilter: Bson = Filters.eq("group", BsonString(groupId.value))

      reply: List[Document] <- cltn.findO(
        Filters.and(filter, DocumentManager2.exists(uniqueKey), groupFilter),
        FindOptions.sorts(Sorts.ascending("name"))).toListL

      res = reply.map(_.toJson()).flatMap(io.circe.parser.parse(_).toOption)

    yield res

  /**
   * Only enabled pages match; sorting by contentVersion descending makes firstOptionL return the
   * newest enabled version of that name.
   */
  def getByGroupName(groupId: GroupId, name: String): Task[Option[Json]] =
    log.info(s"Loading Page with name:$name")
    val exists = DocumentManager2.exists("uniqueKey")
    val filters = Filters.and(
      exists,
      Filters.eq("group", BsonString(groupId.value)),
      Filters.eq("name", BsonString(name)),
      Filters.eq("enabled", AmbienceDB.BsonTrue))

    for
      opt <- cltn.findO(filters, FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL
    yield opt.flatMap(doc => io.circe.parser.parse(doc.toJson()).toOption)

  /**
   * Combines pages in the user's groups with pages the user owns outside those groups. With no
   * groups, groupIds is empty, so $in matches nothing and $nin matches everything, leaving only
   * the user's own pages.
   */
  def get(user: User): Task[Json] =
    for
      info <- UserRoleInfo2.load
      groupMap <- loadGroups(user)
      // get the privileges the user has access to related to pages
      priv <- getPrivileges
      groupIds <- Task.now(groupMap.keys.map(BsonString(_)).toList)
      // In each of the groups the user has access to return the pages with the group
      pInGroups <- getPages(info, groupMap, getPrivilegeMap(priv), Filters.in("group", groupIds*))
      // Any pages the user is owner of but in no group should also be returned
      pNinGroups <- getPages(
        info,
        groupMap,
        getPrivilegeMap(priv),
        Filters.and(UUIDDocumentManager2.owner(user), Filters.nin("group", groupIds*))).map(removePageGroup)
    yield
      // Pages without a name sort as "", ahead of all named pages.
      val pages = (pInGroups ++ pNinGroups).sortBy((j: Json) => Lenses.Name.getOption(j).getOrElse(""))
      Json.fromValues(pages)

  /**
   * Listing query: each document gets URAugment2 role data and then augment's group and privilege
   * names.
   */
  def getPages(info: UserRoleInfo2.Info,
               groupMap: Map[String, GroupInfo],
               privMap: Map[String, String],
               filters: Bson): Task[List[Json]] =

    def aug(doc: Document): Document = augment(groupMap, privMap, URAugment2(info, doc))

    // These are the same six fields merge restores from storage, so edits made from this trimmed
    // listing don't lose page content.
    val fOpts = FindOptions(
      Projections.exclude("items", "properties", "nextIndex", "access", "enabled", "history").some)
    for
      reply <- cltn.findO(
        Filters.and(filters, DocumentManager2.exists(uniqueKey)),
        fOpts).toListL
    yield reply.map(aug(_).toJson()).flatMap(io.circe.parser.parse(_).toOption)

  def removePageGroup(pages: List[Json]): List[Json] = pages.map(Lenses.Group.replace(""))

  /**
   * Returns full documents with role augmentation only; no group or privilege names are added.
   */
  override def getAll(user: User): Task[List[Json]] =
    for
      filter: Bson <- URFilter2.getAccessFilter(user)

      info <- UserRoleInfo2.load

      reply <- cltn.findO(
        Filters.and(filter, DocumentManager2.exists(uniqueKey)),
        FindOptions.sorts(Sorts.ascending("name"))).toListL

      res = reply.flatMap(d => io.circe.parser.parse(URAugment2(info, d).toJson()).toOption)

    yield res

  /**
   * No uniqueKey check here. None means not found, not accessible to the user, or not parseable.
   */
  override def get(user: User, uuid: String): Task[Option[Json]] =
    for
      filter: Bson <- URFilter2.getAccessFilter(user)

      optDoc <- cltn.findO(Filters.and(filter, Filters.eq("_id", BsonString(uuid)))).firstOptionL

      result = optDoc.flatMap(doc => io.circe.parser.parse(doc.toJson()).toOption)

    yield result

  def getPrivileges: Task[List[Json]] =
    for
      // Reads every privilege from the admin database; the "page-" filtering happens in memory
      // afterwards.
      reply <- privilegeCltn.findO(FindOptions.sorts(Sorts.ascending("name"))).toListL

      // First filter the privileges so only ones starting with "page-" remain
      filtered = reply.filter(doc => doc.get[BsonString]("name").exists(_.getValue.startsWith("page-")))

      res = filtered.map(_.toJson()).flatMap(io.circe.parser.parse(_).toOption)
    yield res

  /**
   * Maps an ObjectId hex string to a privilege name. Entries missing either value are dropped, and
   * for duplicate ids toMap keeps the last one.
   */
  def getPrivilegeMap(list: List[Json]): Map[String, String] =
    list.flatMap: j =>
      for
        id <- PagesManager.OIdLens.getOption(j)
        name <- PagesManager.NameLens.getOption(j)
      yield id -> name
    .toMap

  /**
   * Fills in display fields with defaults. For example, group "g1" mapped to
   * GroupInfo("g1","Docs","/docs") gives groupName "Docs" and groupUrlPrefix "/docs"; an unknown
   * group gives "" for both, a missing privilege becomes "", and a missing csp becomes "full".
   */
  def augment(groups: Map[String, GroupInfo],
              privileges: Map[String, String],
              doc: Document): Document =

    val groupInfo = doc.get[BsonString]("group").flatMap(t => groups.get(t.getValue))

    val priv = doc.get[BsonString]("privilege").map(_.getValue).getOrElse("")
    val privName = doc.get[BsonString]("privilege").flatMap(p => privileges.get(p.getValue))

    val csp = doc.get[BsonString]("csp").map(_.getValue).getOrElse("full")

    doc.updated("privilege", BsonString(priv))
      .updated("privilegeName", BsonString(privName.getOrElse("")))
      .updated("csp", BsonString(csp))
      .updated("groupName", BsonString(groupInfo.map(_.name).getOrElse("")))
      .updated("groupUrlPrefix", BsonString(groupInfo.map(_.urlPrefix).getOrElse("")))

  /**
   * Decision table: with no _id the page is new and goes straight to standardSave; with an _id it
   * depends on whether the name changed and whether PageInfo.newVersionRequired holds.
   */
  override def save(user: User, json: Json): Task[Either[LogMessage, Json]] =

    json.as[PageInfo].toOption match
      case Some(pageInfo) =>

        // Gets the stored version of this page
        pageInfo._id match
          case Some(oldId) =>

            val ret: EitherT[Task, LogMessage, Json] =
              for
                // get applies the access filter, so a page the user cannot read fails here as "old
                // version not found" and nothing is saved.
                oldVersionJson <- EitherT(getOldVersion(user, oldId))
                oldVersion <- EitherT(toPageInfo(oldVersionJson))
                // Merged before branching, so every path works with the stored content fields.
                mergedJson = merge(oldVersionJson, json)
                result <- EitherT:
                            // Same name: always a new version, regardless of newVersionRequired.
                            if pageInfo.name == oldVersion.name then saveNewVersion(user, mergedJson)
                            else
                              if PageInfo.newVersionRequired(oldVersion, pageInfo) then
                                saveNewVersionAndUpdateNames(user, mergedJson, oldVersion.name, pageInfo.name)
                              else saveUpdateNames(user, mergedJson, oldVersion.name, pageInfo.name)
              yield result

            ret.value

          case None => standardSave(user, UnAugmenter(json))

      // Reached when the json does not decode as PageInfo; nothing is written.
      case None => Task.now(Left(LogMessage.Error("PageInfo encode failed")))

  def getOldVersion(user: User, id: String): Task[Either[LogMessage, Json]] =
    get(user, id).map:
      case Some(doc) => Right(doc)
      case None => Left(LogMessage.Error("old version not found"))

  def toPageInfo(json: Json): Task[Either[LogMessage, PageInfo]] =
    // The error message embeds the whole json.
    Task:
      json.as[PageInfo]
        .toOption
        .toRight(LogMessage.Error(s"failed to encode to PageInfo: $json"))

  // Takes the content fields from the stored page and merges them into the new one
  def merge(oldPage: Json, newPage: Json): Json =
    val keep = List("items", "properties", "nextIndex", "access", "enabled", "history")
    val that: Json =
      oldPage.asObject.map(_.filterKeys(s => keep.contains(s)).toJson).getOrElse(Json.obj())
    newPage.deepMerge(that)

  def saveNewVersion(user: User, json: Json): Task[Either[LogMessage, Json]] =
    // Drops _id and the augment fields, then delegates to the base save.
    logInfo(s"saveNewVersion called") >> standardSave(user, UnAugmenter(removeId(json)))

  def saveNewVersionAndUpdateNames(
    user: User,
    json: Json,
    oldName: String,
    newName: String): Task[Either[LogMessage, Json]] =

    logInfo(s"saveNewVersionAndUpdateNames called") >> {
      log.info("New Version Required")
      val ret =
        for
          _ <- EitherT(Task.now(Right(()).withLeft[LogMessage]))
          // Names are updated before saving; if updateNames returns Left, the EitherT
          // short-circuits and the page is not saved.
          _ <- EitherT(updateNames(module.templatesManager, user, oldName, newName))
          result <- EitherT(standardSave(user, UnAugmenter(removeId(json))))
        yield result

      ret.value
    }

  def saveUpdateNames(user: User, json: Json, oldName: String, newName: String): Task[Either[LogMessage, Json]] =
    logInfo(s"saveUpdateNames called") >>
      (for
        result <- EitherT(updateNames(module.templatesManager, user, oldName, newName).map(_.map(_ => json)))
      yield result).value

  def standardSave(user: User, json: Json): Task[Either[LogMessage, Json]] = super.save(user, json)

  /**
   * Sets owner and lastModified, assigns the next contentVersion, and inserts directly. The
   * returned document includes those fields, and any failure becomes a Left ErrorExplanation.
   */
  def addWithUUID(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =
    val ret: Task[Either[LogMessage, Document]] =
      for
        _ <- logInfo(s"inserting $key")
        finalDoc <- augmentVersion(
          user,
          doc.updated("owner" -> BsonString(user.id), "lastModified" -> BsonDateTime(clock.now)))
        result <- cltn.insertOneT(finalDoc)
      yield Right(finalDoc)

    ret.onErrorHandle(ex => Left(ErrorExplanation("Add failed", ex)))

  override def add(user: User, key: BsonValue, doc: Document): Task[Either[LogMessage, Document]] =

    val ret: EitherT[Task, LogMessage, Document] =
      for
        name <- EitherT.right(Task.now(doc.get[BsonString]("name").map(_.getValue).getOrElse("")))

        groupId <-
          EitherT.right(Task.now(GroupId(doc.get[BsonString]("group").map(_.getValue).getOrElse(""))))

        currGroup <- EitherT.right(getCurrentGroup(user, name).map(_.getOrElse(GroupId(""))))

        // The base add receives the document already carrying its new contentVersion.
        finalDoc <- EitherT.right(augmentVersion(user, doc))

        result <- EitherT(super.add(user, key, finalDoc))

      yield result

    ret.value

  override def update(user: User, id: BsonString, key: BsonValue, doc: Document): Task[LogMessage] =

    for
      _ <- logInfo(s"update called $id")
      name <- Task(doc.get[BsonString]("name").map(_.getValue).getOrElse(""))
      // A stored update also advances contentVersion, using 1 when no page with that name exists.
      version <- getNextVersion(user, name).map(_.getOrElse(1))
      updated <- super.update(user, id, key, doc.updated("contentVersion", version))
    yield updated

  def debug(msg: String): Task[Either[LogMessage, Unit]] =
    log.info(msg)
    Task.now(Right(()))

  override def update(user: User, json: Json): Task[Either[LogMessage, Json]] =

    // Document parsing throws on malformed JSON here, outside the Task.
    val doc: Document = Document(json.noSpaces)

    (for
      optId <- extractId(doc)
      key <- extractKey(doc)
    yield (optId, key)) match

      case Left(msg) => Task.now(Left(msg))

      case Right((optId, key)) =>
        optId match
          case Some(id) =>
            // The base update's LogMessage is returned as a Left whatever it says.
            for updated <- super.update(user, id, key, doc)
            yield Left(updated)

          case None => Task.now(Left(LogMessage.Error(s"Update failed 'No _id found'")))

  /**
   * For example, if stored versions of "home" go up to 3, the document gets contentVersion 4. A
   * missing name becomes "", which is looked up like any other name.
   */
  def augmentVersion(user: User, doc: Document): Task[Document] =
    for
      name <- Task(doc.get[BsonString]("name").map(_.getValue).getOrElse(""))
      next <- getNextVersion(user, name).map(_.getOrElse(1))
      _ <- logInfo(s"Page '$name' setting version: $next")
      finalDoc <- Task(doc.updated("contentVersion", next))
    yield finalDoc

  def updatePagesTemplate(
    user: User,
    oldTemplate: String,
    newTemplate: String): Task[LogMessage] =

    // Matches every page using the template, for all owners.
    val filter = Filters.eq("template", BsonString(oldTemplate))

    val updates = Updates.combine(
      Updates.set("template", newTemplate),
      Updates.set("lastModified", BsonDateTime(System.currentTimeMillis())))

    val ret =
      for
        _ <- logInfo(s"updating pages oldTemplate=$oldTemplate to newTemplate=$newTemplate")
        result <- cltn.updateManyT(filter, updates)
      yield LogMessage.None

    ret.onErrorHandle:
      ErrorExplanation(s"updating pages oldTemplate=$oldTemplate to newTemplate=$newTemplate", _)

  /**
   * Moves every page in oldGroup, not just pageName. Only after a successful update does it call
   * groupsManager.clearStartPage(oldGroup, pageName); a failure message is returned without that
   * call.
   */
  def updatePagesGroup(
    oldGroup: String,
    newGroup: String,
    pageName: String): Task[LogMessage] =

    val filter = Filters.eq("group", BsonString(oldGroup))

    val updates = Updates.combine(
      Updates.set("group", newGroup),
      Updates.set("lastModified", BsonDateTime(System.currentTimeMillis())))

    val ret =
      for
        _ <- logInfo(s"updating pages oldGroup=${GroupId(oldGroup)} to newGroup=${GroupId(newGroup)}")
        result <- cltn.updateManyT(filter, updates)
      yield LogMessage.None

    ret.onErrorHandle: ex =>
      ErrorExplanation(s"updating pages oldGroup=${GroupId(oldGroup)} to newGroup=${GroupId(newGroup)}", ex)
    .flatMap:
      case LogMessage.None => groupsManager.clearStartPage(oldGroup, pageName)
      case msg => Task.now(msg)

  /**
   * Groups whose _id, name or urlPrefix is not a plain string are dropped, and a non-array reply
   * gives an empty map.
   */
  def loadGroups(
    user: User,
  ): Task[Map[String, GroupInfo]] =

    groupsManager.get(user).map: json =>
      json.asArray.map: arr =>
        arr.toList.flatMap: j =>
          for
            id <- j.hcursor.downField("_id").focus.flatMap(_.asString)
            name <- j.hcursor.downField("name").focus.flatMap(_.asString)
            urlPrefix <- j.hcursor.downField("urlPrefix").focus.flatMap(_.asString)
          yield (id -> GroupInfo(id, name, urlPrefix))
      .getOrElse(List())
      .toMap

  /**
   * No access or uniqueKey filter, so the numbering spans every stored page with that name.
   */
  def getNextVersion(
    user: User,
    name: String,
  ): Task[Option[Int]] =
    val nf: Bson = Filters.eq("name", BsonString(name))
    for
      first <- cltn.findO(nf, FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL

      res = first
              .flatMap(_.get[BsonInt32]("contentVersion"))
              .map(v => v.getValue + 1)

    yield res

  /**
   * Returns the group of the newest version, without any access filter.
   */
  def getPageGroup(user: User, name: String): Task[Option[String]] =
    val fOpts = FindOptions(
      Projections.include("group").some,
      Sorts.descending("contentVersion").some)

    val filter =
      Filters.and(
        DocumentManager2.exists(uniqueKey),
        Filters.eq("name", BsonString(name)))

    for
      reply: Option[Document] <- cltn.findO(filter, fOpts).firstOptionL
      res = reply.flatMap(_.get[BsonString]("group").map(_.getValue))
    yield res

  /**
   * Same lookup as getPageGroup, but limited by the user's access filter and returned as a
   * GroupId.
   */
  def getCurrentGroup(user: User, name: String): Task[Option[GroupId]] =

    val nf: Bson = Filters.and(
      DocumentManager2.exists(uniqueKey),
      Filters.eq("name", BsonString(name)))

    for
      filter: Bson <- URFilter2.getAccessFilter(user)

      first <- cltn.findO(
        Filters.and(filter, nf),
        FindOptions.sorts(Sorts.descending("contentVersion"))).firstOptionL

      res = first.flatMap(_.get[BsonString]("group").map(g => GroupId(g.getValue)))

    yield res

  /**
   * Same bulk move as updatePagesGroup but without clearing any start page.
   */
  def updatePagesByGroup(
    user: User,
    oldGroup: String,
    newGroup: String): Task[LogMessage] =

    val filter = Filters.eq("group", BsonString(oldGroup))

    val updates = Updates.combine(
      Updates.set("group", newGroup),
      Updates.set("lastModified", BsonDateTime(System.currentTimeMillis())))

    val ret =
      for
        _ <- logInfo(s"updating pages oldGroup=$oldGroup to newGroup=$newGroup")
        result <- cltn.updateManyT(filter, updates)
      yield LogMessage.None

    ret.onErrorHandle: ex =>
      ErrorExplanation(s"updating pages oldGroup=$oldGroup to newGroup=$newGroup", ex)

  def getPageNames(user: User): Task[List[String]] =
    for
      reply <- cltn.findO(
        DocumentManager2.exists(uniqueKey),
        FindOptions(
          Projections.include("name").some,
          Sorts.ascending("name").some)).toListL

      // distinct keeps the first occurrence, so the sorted order from the query survives.
      res = reply.flatMap(doc => doc.get[BsonString]("name").map(_.getValue)).distinct

    yield res

  /**
   * For example, name "home" with contentVersion 3 gives "home-v3.cms-page.json"; missing or
   * non-integer values give "unknown" and 1.
   */
  override def filenameExtractor(json: Json): String =
    val name =
      json.hcursor.downField("name").focus
        .flatMap(_.asString)
        .getOrElse("unknown")

    val version =
      json.hcursor.downField("contentVersion").focus
        .flatMap(_.asNumber.flatMap(_.toInt))
        .getOrElse(1)
        .toString

    s"$name-v$version$extension"

object PagesManager:

  /**
   * Reads _id as BSON extended JSON writes an ObjectId, {"$oid": "..."}, which getPrivilegeMap
   * relies on.
   */
  val OIdLens: POptional[Json, Json, String, String] = JsonLens.root.selectDynamic("_id").selectDynamic("$oid").string
  val NameLens: POptional[Json, Json, String, String] = JsonLens.root.selectDynamic("name").string

  /**
   * Group fields that augment copies onto pages, keyed by id in loadGroups.
   */
  case class GroupInfo(id: String, name: String, urlPrefix: String)
