/*
 * Bridges Netty futures into Monix Tasks, either by callback on completion or by blocking wait.
 */
package com.alvator.gravity.netty4

import io.netty.util.concurrent.Future
import monix.eval.Task

object TaskUtil {
  def toTask[T](cf: Future[T]): Task[T] = {
    Task.async { cb =>
      cf.addListener { (future: Future[T]) =>
        if (future.isSuccess) cb.onSuccess(future.getNow)
        else cb.onError(future.cause())
      }
    }
  }

  def toTaskSyncDebug[T](cf: Future[T]): Task[T] = {
    Task {
      // Blocks for at most 3000 ms, then returns getNow, which is null if the future has not
      // completed.
      cf.await(3000)
      println(s"toTaskSyncDebug success = ${cf.isSuccess} returns ${cf.getNow}")
      cf.getNow
    }
  }
}
