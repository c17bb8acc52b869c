/*
 * Reads one page of a Mongo collection and waits before re-reading while it is empty and retries
 * remain.
 */
package ambience.util

import monix.reactive.Observable
import org.mongodb.scala.MongoCollection
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.duration._
import monix.eval.Task

class LongPollHandler(cltn: MongoCollection[Document], interval: FiniteDuration) {
  def fetch(skip: Int,
            limit: Int,
            retry: Int = 1): Task[List[Document]] =
    for {
      docs: List[Document] <- Observable.fromReactivePublisher(cltn.find().skip(skip).limit(limit)).toListL
      result <- {
        // nothing yet: wait and poll again while retries remain
        if (docs.isEmpty && retry > 0) {
          // With the default retry of 1, an empty page waits once, and the second read's result is
          // returned even if empty.
          Task.sleep(interval).flatMap(_ => fetch(skip, limit, retry - 1))
        } else {
          Task.now(docs)
        }
      }
    } yield result
}
