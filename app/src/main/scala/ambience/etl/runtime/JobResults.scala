/*
 * Keeps each job's result documents in a temporary collection named by the job id, and its log
 * entries in a second collection named by the id plus "-log". addResults cleans field names,
 * inserts each batch and adds the batch size to the job's record count in jobManager. getResults
 * streams results in element-index order, and getLogs returns one page of logs together with the
 * total log count. delete and removeOnErrorStarting drop both collections, and delete also removes
 * the job from jobManager.
 */
package ambience
package etl
package runtime

import api.Jobs._

import com.alvator.codex._

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Finished
import ambience.module.UserDB
import CodexFindOptions._
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.collection.immutable.Document

import monix.eval.Task
import monix.execution.Scheduler

import scala.collection.immutable.Seq

object JobResults {
   final case class Results (total: Long, docs: Seq[Document])

   /**
    * For example, job id "abc" gives the log collection "abc-log".
    */
   def logCltn (id: JobId): String = id + "-log"

   val MaxLen: Long = 1024L * 1024L
}

class JobResults(module: JobHost) extends ETLResults with LoggingHelper2 {
   private val codexDB = module.codexDB
   implicit val scheduler: Scheduler = Scheduler.global

   lazy val jobManager: JobManager = module.jobManager

   def start (user:  UserDB.User, id: JobId): Task[Finished] =
      logDebug(Prefix(user, id) + " start").map(_ => Finished)

   import JobResults._

   val IdSort  = Ascending("_id")
   val IdxSort = Ascending(OpusConstants.ElxIdx)
   /**
    * An empty batch never touches the collection. Because the count is read before the insert, the
    * unique index is created only while the collection is still empty, and a batch of 3 docs adds
    * 3 to the record count.
    */
   def addResults (id: JobId, docs: Seq[Document]): Task[Finished] = if (docs.nonEmpty) for {
      c     <- codexDB.getTempCodexCollection(id)
      count <- c.countDocumentsT()
      // the first batch creates the unique index on the element index field
      _     <- if (count == 0L) c.createIndexT(CodexIndex.Ascending(OpusConstants.ElxIdx, unique = Some(true))) else Task.unit
      _     <- c.insertManyT(docs.map(safeFields(_)))
      _     <- jobManager.addRecordCount(id, docs.size)
   } yield Finished
                         else Task.now(Finished)

   def getResults (id: JobId,  from: Int, optCount: Option[Int]): Observable[Document] = for {
      cltn  <- Observable.fromTask(codexDB.getTempCodexCollection(id))
      // From 0 with no count reads everything sorted. Any other case skips `from` documents and
      // limits the read to optCount when one is given.
      reply <- if (from == 0 && optCount.isEmpty) cltn.findO(sorts(Ascending(OpusConstants.ElxIdx)))
              else cltn.findO(CodexFindOptions(None, Some(Ascending(OpusConstants.ElxIdx)), Some(from), optCount))
   } yield reply

   def getLogs (id: JobId,  from: Int, optCount: Option[Int]): Task[Results] = {
      val cltnName = logCltn(id)

      for {
         cltn  <- codexDB.getTempCodexCollection(cltnName)
         total <- cltn.countDocumentsT()
         // The total counts every log document, not just this page, and the page is ordered by
         // _id.
         docs  <- cltn.findO(CodexFindOptions(None, Some(IdSort), Some(from), optCount)).toListL
      } yield Results(total, docs)
   }
   
   def delete (user: UserDB.User, id: JobId): Task[Finished] = {
      val task = for {
         _ <- logInfo(s"delete $id by ${user.name}")

         cltn <- codexDB.getTempCodexCollection(id)
         _    <- cltn.dropT()

         logs <- codexDB.getTempCodexCollection(logCltn(id))
         _    <- logs.dropT()

         _ <- jobManager.delete(user, id)

         _ <- logInfo(s"delete $id by ${user.name} completed")
      } yield Finished

      // A failure at any step is logged and returned as Finished, and the steps after it do not
      // run.
      task.onErrorRecover{
         case ex =>
            log.error(s"delete $id Error: $ex", ex)
            Finished
      }
   }

   /**
    * The message is by-name, so it is built only when the task runs.
    */
   def logInfo (msg: => String): Task[Finished] = Task.apply({
      log.info(msg)
      Finished
   })
   def logDebug (msg: => String): Task[Finished] = Task.apply({
      log.debug(msg)
      Finished
   })

   def removeOnErrorStarting (id: JobId): Unit = {
      val task = for {
         cltn <- codexDB.getTempCodexCollection(id)
         _    <- cltn.dropT()

         logs <- codexDB.getTempCodexCollection(logCltn(id))
         _    <- logs.dropT()
      } yield ()

      // Runs on the global scheduler, and the caller neither waits for nor sees the result.
      task.runAsyncAndForget
   }

   def safeFields (doc: Document): Document = Document(doc.toList.map {
      case (k, v) => safeFieldName(k) -> safeValue(v)
   })

   def safeFieldName (s: String): String = {
      // Only leading dollars are replaced, one at a time through recursion: "$$a.b" becomes
      // "<dollar><dollar>a<dot>b", while "a$b" is left unchanged.
      val s2 = if (s.startsWith("$")) "<dollar>" + safeFieldName(s.stripPrefix("$")) else s
      s2.replace(".", "<dot>")
   }

   /**
    * Values pass through unchanged, so only keys are rewritten.
    */
   def safeValue (v: BsonValue): BsonValue = v
}
