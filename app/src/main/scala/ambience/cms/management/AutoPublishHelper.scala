/*
 * Redeploys CMS site snapshots that are missing from disk under the web root's cms directory. Each
 * pass reads every site and resolves its snapshot to a content id. It keeps the sites whose
 * expected directory does not exist and deploys each one through SnapshotDeployHandler.deploy with
 * a per-site context. A pass starts after the configured initial delay via runAutoRedeploy, or on
 * each site-published event from the event bus subscription made at construction.
 */
package ambience.cms.management

import ambience.api.BinaryStore.{ContentId, LocationId}
import ambience.cms.SnapshotId
import ambience.cms.Lenses
import ambience.cms.management.AutoPublishHelper.DeployInfo
import ambience.cms.management.sites.SitesManager.Site
import ambience.cms.management.snapshots.SnapshotDeployHandler
import ambience.cms.management.snapshots.SnapshotDeployHandler.Context
import ambience.framework.EventBus
import ambience.module.ProjectConfig
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document

import java.nio.file.{Files, Path, Paths}
import java.time.Duration
import scala.concurrent.duration.MILLISECONDS

class AutoPublishHelper(val module: CMSManagementModule) extends SnapshotDeployHandler with LoggingHelper2 {

  // Re-deploy sites whenever a site is published on the event bus
  EventBus
    .events()
    .mapEval(msg => eventBusUpdate(msg.eventType, msg.doc).onErrorHandle(e => log.error(s"Auto redeploy for event ${msg.eventType} failed: ${e.getMessage}")))
    .completedL
    .runAsyncAndForget(Scheduler.global)

  lazy val pc: ProjectConfig   = Elixir.get[ProjectConfig]
  lazy val initialDelay: Duration = pc.config.getDuration("ambience.modules.cms-management.auto-publish.initial-delay")
  lazy val initialDuration     = scala.concurrent.duration.Duration(initialDelay.toMillis, MILLISECONDS)
  /**
   * The directory is created on first access, so the cms folder exists before any path under it is
   * checked or written.
   */
  lazy val baseDir: Path       = {
    val p = Paths.get(pc.WebRootDir.toPath.toString, "cms")
    Files.createDirectories(p)
    p
  }

  def runAutoRedeploy(): Task[Unit] = doRunAutoRedeploy().delayExecution(initialDuration)

  def doRunAutoRedeploy(): Task[Unit] = {
    log.info("run auto redeploy")
    buildSitesDeployInfo().flatMap { list =>
      val tasks = findSitesToDeploy(list).map { info =>
        val cxt = buildContext(info)
        SnapshotDeployHandler
          .deploy(baseDir, cxt.directoryPrefix, SnapshotDeployHandler.STORE, info.contentId.value, cxt.buildSubstitutionMap(info.contentId.value))
          .map {
            case Left(msg) => log.error(s"Re-deployment of Site=${info.site.name} failed. snapshotId=${info.site.snapshotId} $msg")
            case Right(_)  => log.info(s"Re-deployment of Site=${info.site.name} successful")
          }
      }
      // Task.sequence runs the deploys one after another. A Left result is only logged, so the
      // remaining sites still deploy.
      Task.sequence(tasks).map(_ => ())
    }
  }

  def buildContext(info: DeployInfo): Context = new Context {
    override val snapshotId: SnapshotId = SnapshotId(info.site.snapshotId)

    override def redirectUrl(contentId: String, metadata: Json): String = ""

    // elx-parameters maps to the literal text ${elx-parameters}, since it is a plain string and
    // not interpolated. The other two keys get computed values.
    override def buildSubstitutionMap(contentId: String): Map[String, String] =
      Map(
        "elx-base"       -> Util.publishBase,
        "elx-url-prefix" -> ambience.cms.Util.fixURLSlashes("cms/" + info.site.urlPrefix),
        "elx-parameters" -> "${elx-parameters}")

    override def directoryPrefix: String = s"${info.site.name}-"
  }

  def findSitesToDeploy(list: List[DeployInfo]): List[DeployInfo] = {
    // A site counts as deployed when its directory exists. A new content id gives a new path, so
    // the site is picked up again.
    val toDeploy = list.filterNot(_.deployPath.toFile.exists)
    log.info(s"Site candidates for re-deployment (${toDeploy.size}) ${toDeploy.map(_.site.name).mkString(",")}")
    toDeploy
  }

  def buildSitesDeployInfo(): Task[List[DeployInfo]] =
    module.sitesManager.getIdSiteMap().flatMap { smap =>
      val tasks = Task.sequence(smap.map { case (_, site) =>
        getContentId(site).map(_.map(cId => DeployInfo(site, cId, sitePath(site, cId))))
      })
      // Sites whose snapshot is missing or whose snapshot id cannot be read by the lens drop out
      // here.
      tasks.map(_.flatten.toList)
    }

  def getContentId(site: Site): Task[Option[ContentId]] =
    for {
      x <- module.snapshotsManager.getById(SnapshotId(site.snapshotId))
    } yield
      x match {
        case Some(json) =>
          for {
            v <- Lenses.SnapshotId.getOption(json)
          } yield ContentId(v)
        case None       => None
      }

  /**
   * For site blog and content id 42, this gives <baseDir>/blog-snapshot-42.
   */
  def sitePath(site: Site, id: ContentId): Path = Paths.get(baseDir.toString, s"${site.name}-snapshot-${id.value}")

  def eventBusUpdate(eventType: String, doc: Document): Task[Unit] =
    eventType match {
      case "CMS/site-published" => doRunAutoRedeploy()
      case _                    => Task.unit
    }

}

object AutoPublishHelper {

  final case class DeployInfo(site: Site, contentId: ContentId, deployPath: Path)

}
