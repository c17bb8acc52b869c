/*
 * Dumps configured MongoDB collections into a git branch and pushes the result, as a command-line
 * command or a direct call to push. main checks the arguments and resolves the repository name
 * through ChoiceMap. push clones the branch into a temporary directory and always deletes it
 * afterwards. saveTo finds the checked-out folder, rewrites each collection as one extended-JSON
 * file per document, then hands the folder to GitLogic.push. Failures come back as integer codes:
 * -1 for bad arguments, -2 or -3 for folder problems, otherwise whatever clone or push returns.
 */
package ambience.gitdeploy

import ambience.cli.CommandProcessor
import ambience.module.UserDB
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.execution.Scheduler
import org.apache.commons.io.FileUtils
import org.bson.{BsonObjectId, BsonString, BsonValue}
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.collection.immutable.Document
import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import scala.concurrent.Await
import scala.concurrent.duration.Duration

object GitPushCommandProcessor extends CommandProcessor with LoggingHelper2 {

  import GitLogic._
  import Repositories._

  def name: String = "git-push"

  def help: String = "Saves the MongoDB contents into a git repository branch"

  def usage: String = "git-push <repository-name> <branch>"

  def main(params: Seq[String]): Int = {
    // runOnce is a lazy val, so service registration runs at most once per JVM however often main
    // is called.
    Init.runOnce

    params.toList match {
      case repName :: branchName :: Nil =>
        ChoiceMap.get(repName) match {
          // The command line supplies no user, commit message or tag, and progress goes to the
          // console logger.
          case Some(repo) => push(None, repo, branchName, None, None)(ConsoleProcLogger)
          case None =>
            log.warn("Unknown repository")
            log.info("Available repositories are: " + ChoiceMap.keySet.toList.sorted.mkString(", "))
            -1
        }

      case _ =>
        log.warn("Expected <repository-name> <branch>")
        log.info("Available repositories are: " + ChoiceMap.keySet.toList.sorted.mkString(", "))
        -1
    }
  }

  def push(
    optUser: Option[UserDB.User],
    repository: Repository,
    branchName: String,
    optMsg: Option[String],
    optTag: Option[String],
  )(
    proclog: PLogger
  ): Int = {
    // A clone failure's error code is returned unchanged, and there is then no directory to clean
    // up.
    GitLogic.clone(repository, Branch(branchName))(proclog) match {
      case Right(tmpDir) =>
        try {
          saveTo(optUser, branchName, optMsg, optTag, tmpDir)(proclog)
        }
        finally {
          // The inner try keeps a failed deletion from replacing the result or exception of
          // saveTo; it is only logged.
          try {
            FileUtils.deleteDirectory(tmpDir)
          }
          catch {
            case ex: Exception => log.warn(s"Can't delete ${tmpDir.getAbsolutePath}: " + ex)
          }
        }

      case Left(errCode) => errCode
    }
  }

  val JSW: JsonWriterSettings = JsonWriterSettings.builder()
    .outputMode(JsonMode.EXTENDED)
    .indent(true)
    .build()

  /**
   * listFiles gives null when tmpDir cannot be listed, which is treated like an empty directory
   * (-2). Exactly one entry, the cloned folder, is expected.
   */
  def saveTo(
    optUser: Option[UserDB.User], branchName: String, optMsg: Option[String], optTag: Option[String], tmpDir: File
  )(
    proclog: PLogger
  ): Int = Option(tmpDir.listFiles).getOrElse(Array.empty[File]).toList match {
    case Nil =>
      proclog.err("Missing repository folder")
      log.error("Missing repository folder")
      -2

    case root :: Nil =>
      log.info("Saving to " + root.getAbsolutePath)

      // This blocks with no timeout so every file is written before push commits the folder.
      Await.result(saveCollections(root, Collections)(proclog).runToFuture(Scheduler.global), Duration.Inf)

      GitLogic.push(optUser, Branch(branchName), optMsg, optTag.map(Tag), root)(proclog)

    case _ =>
      proclog.err("More than one folder choice available")
      log.error("More than one folder choice available")
      -3
  }

  /**
   * Collections are written one after another, in list order, by chaining with flatMap.
   */
  def saveCollections(file: File, cltns: List[String])(proclog: PLogger): Task[Unit] = cltns match {
    case head :: tail => saveCollection(file, head)(proclog).flatMap(_ => saveCollections(file, tail)(proclog))
    case Nil => Task.unit
  }

  def saveCollection(file: File, cltnName: String)(proclog: PLogger): Task[Unit] = {
    val base = new File(file, cltnName)
    // Clearing the folder first means documents removed from the database also disappear from the
    // commit.
    FileUtils.deleteDirectory(base)
    base.mkdirs()

    proclog.out(s"Copying collection $cltnName")
    log.info(s"Copying collection $cltnName")
    val cltn = GitDeployModule.getCollection(cltnName)

    // saveRecord runs on each document found, and the collected list is discarded.
    cltn.findO().map(saveRecord(base)).toListL.map(_ => ())
  }

  // Writes the document as extended JSON into a file named after its _id
  def saveRecord(base: File)(doc: Document): Unit = {
    val filename = doc[BsonValue]("_id") match {
      case oid: BsonObjectId => oid.getValue.toHexString + ".json"
      case str: BsonString => str.getValue + ".json"
      case oth => oth.toString + ".json"
    }

    val basePath = base.toPath.toAbsolutePath.normalize
    val path = basePath.resolve(filename).normalize

    // An _id such as "../x" gives "../x.json", which normalizes outside basePath and is skipped.
    if (path.startsWith(basePath) && path != basePath) {
      val bytes = doc.toJson(JSW).getBytes(UTF_8)
      Files.write(path, bytes)
    }
    else {
      log.warn(s"Skipping record with _id that does not map to a file in ${basePath}: $filename")
    }
  }
}
