package ambience.queue

import monix.eval.Task
import org.mongodb.scala.bson.collection.immutable.Document

/** Runs one queued job: takes the request document and gives the reply document. */
trait JobRunner {
  def run(request: Document): Task[Document]
}
