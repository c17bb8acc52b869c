/*
 * Marks a response with an async header carrying an id, and on run subscribes that response's
 * observable on the global scheduler, keeping its Cancelable in a shared map under the id. The
 * stream's completion, error, early-stop and cancel hooks remove the entry again, and cancel stops
 * a stream that is still tracked. A response without the header simply waits for its stream to
 * complete.
 */
package com.alvator.gravity

import scala.collection.mutable.HashMap

import monix.eval.Task
import monix.execution.{Cancelable, Scheduler}
import monix.reactive.Observable

import com.alvator.gravity.Gravity.Header
import com.alvator.arch.LoggingHelper2

object AsyncResponseHelper extends LoggingHelper2 {
  val HeaderKey = "X-ElxAsyncResponse"
  final case class Id(value: String) extends AnyVal

  /**
   * Shared across threads, so every access goes through Current.synchronized; a second run with
   * the same id replaces the stored entry.
   */
  private val Current = HashMap[Id, Cancelable]()

  def register(response: GravityResponse, id: Id): GravityResponse =
    response.withHeader(Header(HeaderKey, id.value))

  // Responses marked with the async header are subscribed in the background and tracked until they finish
  def run[T](response: GravityResponse, ob: Observable[T]): Task[Unit] =
    response.headers.get(HeaderKey) map { ids =>
      val id = Id(ids)

      val cancelable: Cancelable = ob
        .doOnComplete(remove("onComplete", id))
        .doOnError(ex => remove("onError " + ex.toString, id))
        .doOnEarlyStop(remove("onEarlyStop", id))
        .doOnSubscriptionCancel(remove("onSubscriptionCancel", id))
        .subscribe()(Scheduler.global)
      Current.synchronized { Current.put(id, cancelable) }
      // Returned at once, so the caller does not wait for the background stream.
      Task.unit
    } getOrElse ob.completedL

  /**
   * If the id isn't tracked, nothing happens.
   */
  def cancel(id: Id): Unit = for (cancelable <- Current.synchronized(Current.get(id))) {
    // Removal is fired asynchronously before cancelling; a later onSubscriptionCancel removal of
    // the same key does nothing.
    remove("cancel", id).runAsyncAndForget(Scheduler.global)
    cancelable.cancel()
  }

  /**
   * Lazy: the log and removal happen only when the Task is run.
   */
  def remove(msg: String, id: Id): Task[Unit] = Task {
    log.info(msg)
    Current.synchronized { Current.remove(id) }
    ()
  }
}
