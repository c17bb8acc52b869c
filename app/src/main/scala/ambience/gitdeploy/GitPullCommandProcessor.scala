/*
 * Implements the git-pull command. It resolves a repository name, clones the requested branch into
 * a temporary directory, and replaces each collection named in Collections with the JSON files
 * from a same-named subfolder of the checkout. The directory is deleted afterwards. Control runs
 * from main through pull and loadFrom into a chain of Monix tasks (loadCollections,
 * loadCollection, addRecord, buildDoc), which loadFrom blocks on. Integer results act as exit
 * codes: 0 for success, -1 for bad arguments or an unknown repository, -2 or -3 for an unexpected
 * checkout layout, and clone's own code when cloning fails.
 */
package ambience.gitdeploy

import java.io.File
import java.nio.charset.StandardCharsets
import com.alvator.arch.{LoggingHelper2, enrichFile}
import com.alvator.mongodb.RichMongoCollection
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}
import ambience.cli.CommandProcessor
import monix.eval.Task
import monix.execution.Scheduler
import org.apache.commons.io.FileUtils
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.BsonDocument
import GitLogic._
import Repositories._

object GitPullCommandProcessor extends CommandProcessor with LoggingHelper2 {
    def name: String                        = "git-pull"
    def help: String                        = "Loads the contents of a git repository branch into MongoDB"
    def usage: String                       = "git-pull <repository-name> <branch>"

    def main(params: Seq[String]): Int = {
        Init.runOnce
        params.toList match {
            case repName :: branchName :: Nil   =>
                ChoiceMap.get(repName) match {
                    case Some(repository)   => pull(repository, Branch(branchName))(ConsoleProcLogger)
                    case None               =>
                        log.warn("Unknown repository")
                        log.info("Available repositories are: " + ChoiceMap.keySet.toList.sorted.mkString(", "))
                        -1
                }
            case _  =>
                log.warn("Expected <repository-name> <branch>")
                log.info("Available repositories are: " + ChoiceMap.keySet.toList.sorted.mkString(", "))
                -1
        }
    }

    /**
     * The temporary checkout is deleted whether loading returns or throws. A deletion failure is
     * only logged and never replaces loadFrom's result or exception.
     */
    def pull(repository: Repository, pullSource: PullSource)(proclog: PLogger): Int =
        GitLogic.clone(repository, pullSource)(proclog) match {
            case Right(tmpDir)  =>
                try {
                    loadFrom(tmpDir)(proclog)
                }
                finally
                    try {
                        FileUtils.deleteDirectory(tmpDir)
                    }
                    catch { case ex : Exception => log.warn(s"""Can't delete ${tmpDir.getAbsolutePath}: $ex""") }
            case Left(errCode)  => errCode
        }

    def loadFrom(tmpDir : File)(proclog: PLogger): Int = {
        // listFiles returns null when the path can't be listed, and that is treated like an empty
        // folder. Plain files count as entries too, so the checkout must contain exactly one
        // entry.
        val children = Option(tmpDir.listFiles).getOrElse(Array.empty[File]).toList
        children match {
            case Nil        =>
                proclog.err(s"Missing repository folder")
                log.error(s"Missing repository folder")
                -2
            case root :: Nil    =>
                log.info(s"Loading from ${root.getAbsolutePath}")
                // Blocks until every collection task finishes. Await.result rethrows a load
                // failure, so it escapes as an exception rather than as a return code.
                Await.result(loadCollections(root, Collections, proclog).runToFuture(Scheduler.global), Duration.Inf)
                0
            case _      =>
                proclog.err(s"More than one folder choice available")
                log.error(s"More than one folder choice available")
                -3
        }
    }

    /**
     * Each collection's error is raised only after the remaining ones have run. When several
     * collections fail, the error from the last failing one is what surfaces.
     */
    def loadCollections(file: File, cltns : List[String], proclog: PLogger): Task[Unit] = cltns match {
        case Nil            => Task.unit
        // Collections load one after another in list order, never concurrently.
        // A failed collection is reported after the later ones have loaded.
        case head :: tail   => loadCollection(file, head, proclog).attempt.flatMap(r => loadCollections(file, tail, proclog).flatMap(_ => Task.fromEither(r)))
    }

    def loadCollection(file: File, cltnName: String, proclog: PLogger): Task[Unit] = {
        val base = new File(file, cltnName)
        // A collection with no subfolder is skipped, and its existing documents are left
        // untouched.
        if (base.exists()) {
            val children = Option(base.listFiles()).getOrElse(Array.empty[File]).toList.filter(_.isFile)
            proclog.out(s"Loading collection $cltnName with ${children.length} files")
            log.info(s"Loading collection $cltnName with ${children.length} files")
            val cltn: RichMongoCollection = GitDeployModule.getCollection(cltnName)
            for {
                // The collection is emptied with an empty filter before inserting, so afterwards
                // it holds only this checkout's documents. Subdirectories were dropped by the
                // isFile filter above.
                _   <- cltn.deleteManyT(BsonDocument())
                _   <- addRecord(cltn, children, proclog)
            }
            yield ()
        }
        else Task.unit
    }

    /**
     * Inserts one file at a time. A failed insert is logged, the remaining files are still
     * inserted, and then the error is raised. The trailing flatMap is skipped on that failed path,
     * so the tail is never inserted twice.
     */
    def addRecord(cltn : RichMongoCollection, children : List[File], proclog: PLogger): Task[Unit] =
        children match {
            case Nil            => Task.unit
            case head :: tail   =>
                buildDoc(head, proclog) match {
                    case Some(doc)  =>
                        cltn.insertOneT(doc)
                            .map(_ => ())
                            .onErrorHandleWith(ex => {
                                proclog.err(ex.getMessage)
                                log.error("addRecord failed " + ex.getMessage, ex)
                                addRecord(cltn, tail, proclog).flatMap(_ => Task.raiseError[Unit](ex))
                            })
                            .flatMap(_ => addRecord(cltn, tail, proclog))
                    // Files that fail to parse are skipped without failing the collection.
                    case None       => addRecord(cltn, tail, proclog)
                }
        }

    def buildDoc(file: File, proclog: PLogger): Option[Document] = {
        // The whole file is decoded as UTF-8 and parsed as a single JSON document.
        val jsonString = new String(enrichFile(file).data, StandardCharsets.UTF_8)
        Try(Document(jsonString)) match {
            case Success(doc)   => Some(doc)
            case Failure(err)   =>
                // A parse failure is reported on proclog's out stream, not err.
                proclog.out(s"Can't parse ${file.getAbsolutePath}: $err")
                log.error(s"Can't parse ${file.getAbsolutePath}: $err")
                None
        }
    }
}
