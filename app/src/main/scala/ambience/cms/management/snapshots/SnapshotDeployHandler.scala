/*
 * Fetches a snapshot's zip from a binary store, rewrites its entries with a substitution map,
 * writes the new zip under a base directory, unzips it there and answers with a temporary
 * redirect. The trait's deploy looks up the snapshot for the user, takes its content id and calls
 * the companion's deploy, which yields either an error message or the stored metadata used to
 * build the redirect URL. Both target paths must lie strictly inside baseDir before anything is
 * written.
 */
package ambience
package cms
package management
package snapshots

/** system imports */
import java.nio.file.{ Path, Paths }

/** circe imports */
import io.circe._

/** monix imports */
import monix.eval.Task

/** ambience imports */
import api._
import BinaryStore._
import cms.management.ZipHelper._
import com.alvator.arch._
import module.ProjectConfig
import module.UserDB.User
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.Gravity.{ BadRequestResponseT, NotFoundResponseT, TempRedirectResponse }

/**
 * Deploys a snapshot's zip below baseDir and redirects to the deployed start page; the context
 * names the snapshot, the directory prefix, the substitutions and the redirect.
 */
trait SnapshotDeployHandler extends LoggingHelper2 {
  import SnapshotDeployHandler.Context

  def module: CMSManagementModule

  protected def baseDir: Path

  /**
   * The deployed start page, relative to the deployed directory.
   */
  def buildRedirect(metadata: Json): String =
    // A missing or non-string startPage gives an empty string rather than failing.
    metadata.hcursor.get[String]("startPage").getOrElse("")

  def deploy(user: User, cxt: Context): Task[GravityResponse] =
    module.snapshotsManager.getById(user, cxt.snapshotId).flatMap {
      case None => NotFoundResponseT(s"Snapshot not found with id=${cxt.snapshotId.value}")
      case Some(snapshot) =>
        // A snapshot that exists but has no content id gets a 400, not a 404.
        Lenses.SnapshotId.getOption(snapshot) match {
          case None => BadRequestResponseT(s"Snapshot ${cxt.snapshotId.value} has no content")
          case Some(contentId) =>
            SnapshotDeployHandler
              .deploy(baseDir, cxt.directoryPrefix, SnapshotDeployHandler.STORE, contentId, cxt.buildSubstitutionMap(contentId))
              .flatMap {
                // Failures are logged and become a 400; on success the stored metadata goes to the
                // context to build the redirect.
                case Left(msg)       => log.error(msg); BadRequestResponseT(msg)
                case Right(metadata) => Task.now(TempRedirectResponse(cxt.redirectUrl(contentId, metadata)))
              }
        }
    }
}

object SnapshotDeployHandler extends LoggingHelper2 {
  trait Context {
    val snapshotId: SnapshotId
    def redirectUrl(contentId: String, metadata: Json): String
    def buildSubstitutionMap(contentId: String): Map[String, String]
    def directoryPrefix: String
  }

  /**
   ******************************************************************************
   *                                                        INITIALIZATION
   ******************************************************************************
   */
  lazy val pc: ProjectConfig = Elixir.get[ProjectConfig]

  /**
   * Read once, on the first deploy through the trait.
   */
  lazy val STORE = pc.config.getString("ambience.modules.cms-management.snapshot-store")

  /**
   ******************************************************************************
   *                                                                        DEPLOY
   ******************************************************************************
   */
  def deploy(
    baseDir        : Path,
    directoryPrefix: String,
    store          : String,
    contentId      : String,
    smap           : Map[String, String]
  ): Task[Either[String, Json]] = {
    log.info(s"deploying content=${contentId} from store=${store}")

    BinaryStore.get(BinaryStore.Id(store, ContentId(contentId))).flatMap( _ match {
      case Some(value) => {
        // The whole zip is held in memory; each chunk copies everything gathered so far, so the
        // cost grows with the square of the chunk count.
        val buf = value.bytes.observable.foldLeftL(Array.emptyByteArray) { (a1, a2) => 
          Array.concat[Byte](a1, a2)
        }

        buf map { bytes => 
          val zipPath    = buildZipPath  (baseDir, directoryPrefix, contentId)
          val unzipPath  = buildUnzipPath(baseDir, directoryPrefix, contentId)

          (for {
            resources <- zipToResources        (bytes)
            newBytes  <- resourcesToZippedByteArray(substituteResources(resources, smap))
            written   <- writeBytesToZip       (zipPath, newBytes)
            // If nothing was written, the unzip is skipped but the result is still Right with the
            // metadata.
            _         <- if (written) unzip(zipPath, unzipPath, true) else Right[String, Unit](())
          } yield { value.metadata }).left.map { msg => msg }
        }
      }

      case None => 
        Task.left(s"Deploy error. No contents found in Binary store=${LocationId(store)} for id=${ContentId(contentId)}")
    }).onErrorRecover { case ex: Throwable =>
      Left(s"Deploy error. ${ex.getMessage()} for id=${ContentId(contentId)}")
    }
  }

  def buildZipPath(baseDir: Path, directoryPrefix: String, id: String): Path =
    // Prefix "site/" and id "42" give baseDir/site/snapshot-42.zip.
    withinBaseDir(baseDir, Paths.get(baseDir.toString, s"${directoryPrefix}snapshot-${id}.zip"))

  def buildUnzipPath(baseDir: Path, directoryPrefix: String, id: String): Path =
    withinBaseDir(baseDir, Paths.get(baseDir.toString, s"${directoryPrefix}snapshot-${id}"))

  private def withinBaseDir(baseDir: Path, path: Path): Path = {
    val base   = baseDir.toAbsolutePath.normalize
    val target = path.toAbsolutePath.normalize
    // Comparison uses normalized absolute paths, so prefix "../" yields a target outside base and
    // is rejected. A target equal to baseDir itself is also rejected. The unnormalized path is
    // returned.
    if (!target.startsWith(base) || target == base)
      throw new IllegalArgumentException(s"Path ${path} is outside of ${baseDir}")
    path
  }

}
