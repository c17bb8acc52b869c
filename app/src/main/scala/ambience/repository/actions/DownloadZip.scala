/*
 * Serves a repository folder as a zip download. A JSON request naming a path is decoded, the
 * folder is looked up and access-checked, and each readable file beneath it is copied from chunk
 * storage into a temporary directory that is then archived. The zip is streamed back as an
 * attachment, and the temporary directory is deleted when that stream ends. Each decoded request
 * is audited with whether its reply was OK. A Builder holds the per-request temporary state, so
 * one is made for each download and disposed of through the response stream.
 */
package ambience
package repository
package actions

import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.Metadata.File
import ambience.repository.archive.{ArchiveBuilder, SafeName}
import better.files.{File => BFile}
import cats.implicits._
import com.alvator.api.AuditAPI
import com.alvator.arch.{DataBytes, Elixir, FileDataBytes, LoggingHelper2, MimeTypes, Path}
import com.alvator.gravity.Gravity.Status.InternalServerError
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.gravity.{Gravity, GravityResponse}
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable

object DownloadZip extends LoggingHelper2 {

  final case class Info(path: String)

  def apply(user: User, json: Json): Task[GravityResponse] = {
    // A body that doesn't decode to Info gets a 400 and a log line, with no audit entry.
    json.as[DownloadZip.Info] match {
      case Left(err) =>
        log.warn(s"Can't process ${json.noSpaces}: $err")
        Gravity.BadRequestResponseT("Invalid request")

      case Right(info) =>
        auditRun(user, info)
    }
  }

  def auditRun(user: User, info: Info): Task[GravityResponse] = {
    run(user, info).map { reply =>
      // Only a 200 reply is audited as a success; not-found and 500 replies are recorded as
      // failures.
      ActionHelper.audit(user, AuditAPI.Action(reply.status == Gravity.Status.OK, info.path, "download-zip", None))
      reply
    }
  }

  def run(user: User, info: Info): Task[GravityResponse] = {
    for {
      checker <- Task.now(AccessChecker(user))
      optMetadata <- Metadata(Path(info.path))
      // A missing path, a file path and a folder the user can't read all answer 404, so the reply
      // doesn't tell them apart.
      result <- optMetadata match {
        case Some(metadata: Metadata.Folder) =>
          checker.canRead(metadata.path).flatMap { ok =>
            if (ok) loadResult(checker, metadata) else Gravity.NotFoundResponseT
          }

        case _ =>
          Gravity.NotFoundResponseT
      }
    } yield result
  }

  def loadResult(accessChecker: AccessChecker, root: Metadata.Folder): Task[GravityResponse] = {
    // Constructing the Builder already creates the temporary directory and its two children on
    // disk.
    val builder = new Builder(accessChecker, root)

    // Copying and archiving run on the repository's io scheduler because they do blocking file
    // work.
    builder
      .run()
      .executeOn(RepositoryModule.io)
      .map { file =>
        log.info(s"built file ${file.path} (length ${file.size} bytes)")
        val contentType = Header.ContentType(MimeTypes.ZIP.value)
        val contentDisposition = GravityResponse.ContentDisposition.attachment(builder.zipName)

        val headers = Headers(contentType, contentDisposition)
        // the temporary directory is removed once the zip stream ends, also when it fails or is cancelled
        val source = FileDataBytes(file.toJava).observable.guarantee(Task(builder.dispose()))

        val bytes = DataBytes(source)
        GravityResponse(headers = headers, body = bytes)
      }
      .onErrorRecover({
        // Only an Exception becomes a 500; any other Throwable stays a failed Task.
        case ex: Exception =>
          log.error(s"Error $ex", ex)
          GravityResponse(InternalServerError)
      })
  }

  class Builder(accessChecker: AccessChecker, root: Metadata.Folder) {

    val chunkDB: RepositoryChunks = Elixir.get[RepositoryChunks]

    /**
     * For a root path "a/b" this gives "a/b/", so "a/b/c/d.txt" is stored as "c/d.txt" inside the
     * zip.
     */
    val rootPrefixSlash: String = if (root.path.isEmpty) root.path.toString else root.path.toString + "/"

    val tmpDir: BFile = BFile.newTemporaryDirectory()

    /**
     * Folder "a/b" yields "b.zip", and the repository root yields "Root.zip".
     */
    val zipName: String = if (root.path.isEmpty) "Root.zip" else root.path.name + ".zip"

    val zipFile: BFile = tmpDir.createChild(zipName, asDirectory = false)
    /**
     * The zip sits beside "root", not inside it, so the archiver never packs its own output.
     */
    val outFolder: BFile = tmpDir.createChild("root", asDirectory = true)

    import DownloadZip.scheduler

    def run(): Task[BFile] = {
      for {
        _ <- Task(log.info(s"Building zip from ${root.path}"))
        _ <- Task(log.info(s"tmpDir = ${tmpDir.path}"))
        _ <- copyFolderChildren(root)
        // Archiving starts only after copyFolderChildren completes, so all copied files are in
        // place.
        _ <- Task(ArchiveBuilder(outFolder.toJava, zipFile.toJava))
      } yield zipFile
    }

    def dispose(): Unit = {
      log.info(s"Deleting temporary directory ${tmpDir.path}")
      tmpDir.delete()
    }

    def copyFolderChildren(folder: Metadata.Folder): Task[Unit] = {
      val all: Observable[Metadata.Item] =
        for {
          _ <- Observable(log.info(s"copyFolder ${folder.path}"))
          doc <- Metadata.repository.findO(ActionHelper.childFilter(folder.path))
          items <- Observable.fromIterable(Metadata.toItem(doc))
        } yield items

      // mapEval handles children one at a time, so the walk is sequential and depth-first.
      all.mapEval {
          case f: File             => copyFile(f)
          case sub: Metadata.Folder =>
            // A subfolder is entered only if canReadLeaf allows it; files get their own canRead
            // check in copyFile.
            accessChecker.canReadLeaf(sub.path).flatMap { ok =>
              if (ok) copyFolderChildren(sub) else Task.unit
            }
        }
        .completedL
    }

    def copyFile(f: File): Task[Unit] = {
      accessChecker.canRead(f.path).flatMap { ok =>
        if (ok) {
          val remainder = SafeName.safe(f.path.toString.stripPrefix(rootPrefixSlash))
          val file = new java.io.File(outFolder.toJava, remainder)
          // Nested paths need their parent directories before the chunks are written.
          file.getParentFile.mkdirs()
          log.info(s"Copying ${f.path}")
          chunkDB.readToFile(f.chunkIds, file)
        } else Task(log.info(s"Skipping ${f.path}"))
      }
    }

  }

  /**
   * Builder imports this scheduler for its Task work.
   */
  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * True when the os.name property, uppercased, contains "WINDOWS".
   */
  val isWindows = System.getProperty("os.name").toUpperCase(java.util.Locale.getDefault).contains("WINDOWS")
  lazy val panel = Panel(Nil)

}
