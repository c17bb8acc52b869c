/*
 * Runs test jobs: run reads the request's "action" field and passes it to action, which first
 * waits about sleepSecs seconds and then returns a fixed success or error document for that action
 * name. The action "throw" makes the task fail instead. The request's "path" field only tags log
 * lines.
 */
package ambience.queue.test

import ambience.queue.JobRunner
import com.alvator.arch.LoggingHelper2
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import scala.concurrent.duration._

class TestJobRunner extends JobRunner with LoggingHelper2 {

  def action(a:String, request:Document):Task[Document] = {
    log.info(s"TestJobRunner $a ${path(request)}")
    val sleepSecs = request.get[BsonInt32]("sleepSecs").map(_.getValue).getOrElse(0)
    for {
      _        <- sleep(request, sleepSecs)

      ret      <- a match {
        case "success"  => Task.now(Document("success" -> "Expected result"))
        case "timeout"  => Task.now(Document("error"   -> "JobTimeout"))
        // Thrown inside the flatMap, so the returned Task fails rather than action itself
        // throwing.
        case "throw"    => throw new RuntimeException("TestJobRunner deliberate exception")
        case _          => Task.now(Document("error"   -> s"Unknown action $a"))
      }
    }
    yield ret
  }

  def sleep(request:Document, secs:Int):Task[Unit] =
    (if (secs > 0) {
      // Waits in whole ten-second ticks, secs/10 of them: 25 gives two ticks, about 20 seconds,
      // and anything below 10 gives no wait.
      val observable = Observable.fromIterable(0 until secs/10)
        .delayOnNext(FiniteDuration(10, SECONDS))

      for {
        _ <- observable
          .map(i => log.info(s"sleep $i ${path(request)}"))
          .completedL
        _ = log.info(s"sleep ${path(request)} ${secs}s finished")
      }
      yield ()
    } else Task.unit).onErrorHandleWith { ex =>
      log.warn(s"Sleep ${path(request)} interrupted: $ex")
      // Logs, then re-raises so the caller still sees the failure.
      Task.raiseError(ex)
    }

  def path(doc:Document):String = doc.get[BsonString]("path").map(_.getValue).getOrElse("")

  override def run(request:Document):Task[Document] =
    request.get[BsonString]("action") match {
      case Some(s) => action(s.getValue, request)
      // A missing action gives an error document, not a failed Task.
      case None    => Task.now(Document("error"   -> "Missing action"))
    }
}
