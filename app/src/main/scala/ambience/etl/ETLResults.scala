/*
 * Declares asynchronous storage for job results. start ties a job id to a user, addResults appends
 * documents, getResults streams them, and getLogs returns a single Results value. Both reads are
 * paged by from and optCount.
 */
package ambience.etl

import ambience.api.Jobs.JobId
import ambience.etl.runtime.JobResults.Results
import ambience.module.UserDB.User
import com.alvator.arch.Finished
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

trait ETLResults {
  def start(user: User, id: JobId): Task[Finished]
  def addResults(id: JobId, docs: Seq[Document]): Task[Finished]
  def getResults(id: JobId, from: Int, optCount: Option[Int]): Observable[Document]
  def getLogs(id: JobId, from: Int, optCount: Option[Int]): Task[Results]
  def removeOnErrorStarting(id: JobId): Unit
  def delete(user: User, id: JobId): Task[Finished]
}
