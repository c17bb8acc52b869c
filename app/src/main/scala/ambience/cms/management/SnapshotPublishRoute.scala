/*
 * Serves the routes that publish a CMS site from a snapshot and that unpublish it. Publishing
 * loads the snapshot and the site for the user, then stores the published flag, the snapshot id,
 * the group id and a timestamp on the site JSON. It then deploys through the inherited deploy with
 * a Context that builds redirect URLs and placeholder values, and raises a "CMS/site-published"
 * event. Unpublishing loads the site, deletes its deployed directory under the web root's cms
 * folder, and clears the publish fields. Any lookup or save failure in either chain is logged and
 * answered with a bad-request response carrying its message.
 */
package ambience.cms.management

import java.nio.file.Files

import ambience.cms.management.snapshots.SnapshotDeployHandler.Context
import ambience.cms.{Util => CommonUtil, _}
import ambience.framework.EventBus
import ambience.gravity.GravityHelper.{seg1, seg2}
import ambience.module.{ProjectConfig, UserDB}
import cats.data.{EitherT, OptionT}
import com.alvator.arch.{Clock, Elixir, LogMessage, LoggingHelper2}
import com.alvator.gravity.Gravity._
import com.alvator.gravity.{GravityResponse, GravityRoute, GravitySystem}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

class SnapshotPublishRoute(val module : CMSManagementModule) extends snapshots.SnapshotDeployHandler with LoggingHelper2 {
  import Lenses.{Group, Name, Published, PublishedDate, SiteUrlPrefix}
  import module.{sitesManager, snapshotsManager}

  lazy val pc: ProjectConfig = Elixir.get[ProjectConfig]

  lazy val clock: Clock = Elixir.get[Clock]

  lazy val prefix: String = Elixir.get[ProjectConfig].WebURL

  /**
   * The cms folder is created the first time this value is read. Because the value is lazy, that
   * happens only once.
   */
  lazy val baseDir = {
    val p = java.nio.file.Paths.get(pc.WebRootDir.toPath.toString, "cms")
    Files.createDirectories(p)
    p
  }
  lazy val evtBus: EventBus = Elixir.get[EventBus]

  def route(user: UserDB.User): Handler = GravitySystem.fromRoutes (
      GravityRoute.path ("unpublish/*" , unpublishSeg(user)              ) ::
      GravityRoute.path (GET, "*/*"    , getSeg2(user)                   ) :: Nil
  )

  def unpublishSeg(user: UserDB.User): Handler = seg1((siteId) => req => {
    log.info(s"unpublish called for site=${siteId}")
    handleUnpublish(user, SiteId(siteId.value))
  })

  def getSeg2(user: UserDB.User): Handler = seg2((siteId,id) => req => {
    log.info (s"publish called for site=${siteId}, snapshot=${id}")
    handlePublish(user, SiteId(siteId.value), SnapshotId(id.value))
  })

  /**
   * The for-comprehension stops at the first Left. A missing snapshot, a missing site or a failed
   * save each becomes the message that is returned.
   */
  def handlePublish(user: UserDB.User, siteId: SiteId, id: SnapshotId): Task[GravityResponse] = {
    val res = for {
      snapshot <- OptionT (snapshotsManager.getById(user, id) ).toRight (s"Snapshot not found with id=${id}")
      // A snapshot without a group does not fail here. It gets an empty group id.
      groupId  <- EitherT.right[String](Task.now(Group.getOption(snapshot).getOrElse("")))
      site     <- OptionT(sitesManager.getById(user, siteId)).toRight (s"Site not found with id=${siteId}")
      _       <- EitherT(save(id, GroupId(groupId), site) )
    } yield (site)

    // flatMap is used here, not map, because the success branch has to wait for the Task from
    // deploy.
    res.value.flatMap {
      case Left(msg)     => log.error(msg); BadRequestResponseT(msg)
      case Right(site) =>
        val siteUrl = SiteUrlPrefix.getOption(site).getOrElse("")
        val cxt = new Context {
          val snapshotId = id
          def redirectUrl(contentId: String, metadata: Json) = {
            val ret=CommonUtil.fixURLSlashes(prefix + "/cms/" + siteUrl + "/" + buildRedirect(metadata))
            log.info(s"nested redirectUrl with prefix ${prefix} returns ${ret}")
            ret
          }
          def buildSubstitutionMap (contentId: String) =
            Map ("elx-base"       -> Util.publishBase,
                 "elx-url-prefix" -> CommonUtil.fixURLSlashes("cms/" + siteUrl),
                 "elx-parameters" -> "${elx-parameters}")

          // A site named "news" gives "news-". deleteSiteDirectory later looks for
          // "news-snapshot-<id>" under baseDir.
          def directoryPrefix : String = Name.getOption(site).getOrElse("")  + "-"
        }
        for {
          // The event is added only after deploy's Task succeeds. If that Task fails, no event is
          // raised.
          res <- deploy(user, cxt)
        } yield { evtBus.addEvent ("CMS/site-published", Document("siteId" -> siteId.value)); res}
    }
  }
  def directoryPrefix(site:Json) : String = Name.getOption(site).getOrElse("")  + "-"

  def handleUnpublish(user: UserDB.User, siteId: SiteId): Task[GravityResponse] = {
    val res = for {
      site     <- OptionT(sitesManager.getById(user, siteId)).toRight (s"Site not found with id=${siteId}")
      name     <- EitherT.right[String](Task.now(Name.getOption(site).getOrElse("")))
      // Deletion must run before saveUnpublish. saveUnpublish clears the site's snapshot id, which
      // deleteSiteDirectory needs to find the directory. Deletion problems are only logged.
      _ <- EitherT.right[String](deleteSiteDirectory(name, siteId))       // ignore errors
      _       <- EitherT(saveUnpublish(site) )
    } yield (site)
    res.value.map {
      case Left(msg)     => log.error(msg); BadRequestResponse(msg)
      case Right(site) =>
        OkResponse()
    }
  }
  def save(snapshotId:SnapshotId, groupId : GroupId, site: Json): Task[Either[String, Unit]] = {
     for {
      res <- sitesManager.save(augmentPublishSite(snapshotId, groupId, site))
    } yield  res match {
      // A Left carrying LogMessage.None is treated as success. Only a real message becomes a
      // failure.
      case Left(message) => if (LogMessage.None == message) Right(()) else Left(message.msg)
      case Right(_)     => Right(())
    }
  }

  def saveUnpublish(site: Json): Task[Either[String, Unit]] = {
    for {
      res <- sitesManager.save(augmentUnpublishedSite(site))
    } yield  res match {
      case Left(message) => if (LogMessage.None == message) Right(()) else Left(message.msg)
      case Right(_)     => Right(())
    }
  }

  /**
   * Reloads the site without a user and reads its snapshot id. It then loads that snapshot and
   * takes the id stored on the snapshot. Any missing step yields None and an error log, not a
   * failure.
   */
  def deleteSiteDirectory(name: String, siteId:SiteId ): Task[Unit] =  {
    val value: OptionT[Task, SnapshotId] = for {
      site <- OptionT(sitesManager.getById(siteId))
      siteSnapshotId <- OptionT(Task.now(Lenses.SnapshotId.getOption(site).map(SnapshotId(_))))
      snapshot <- OptionT(snapshotsManager.getById(siteSnapshotId))
      snapshotId <- OptionT(Task.now(Lenses.SnapshotId.getOption(snapshot).map(SnapshotId(_))))
    } yield (snapshotId)

    value.value.map {
      case Some(snapshotId) =>
        // For example, name "news" and id "abc" resolve to baseDir/news-snapshot-abc.
        val file = baseDir.resolve(name + "-snapshot-" + snapshotId.value).toFile
        log.info("deleting site directory " + file)
        Try {
          Util.deleteDir(file)
        } recover { case ex => log.error(ex.getMessage) }
      case None          =>log.error(s"snapshotId not found for site ${siteId.value}")
    }

  }


    // foldLeft applies each lens setter in list order to the site JSON.
    def augmentPublishSite(snapshotId: SnapshotId, groupId: GroupId, json: Json) =
      List(
        Published.replace(true),
        Lenses.SnapshotId.replace(snapshotId.value),
        Lenses.GroupId.replace(groupId.value),
        PublishedDate.replace(ts())).foldLeft(json) { case (j, a) => a(j) }

  /**
   * Clears the snapshot and group ids to empty strings rather than removing them, and leaves the
   * published date in place.
   */
  def augmentUnpublishedSite(json: Json) =
    List(
      Published.replace(false),
      Lenses.SnapshotId.replace(""),
      Lenses.GroupId.replace("")).foldLeft(json) { case (j, a) => a(j) }

  // Mongo extended-JSON date
  def ts() = Json.obj("$date" -> Json.fromLong(clock.now))
}
