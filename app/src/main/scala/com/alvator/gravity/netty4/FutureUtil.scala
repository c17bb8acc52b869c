/*
 * Adapts a Netty ChannelFuture to a Scala Future: a listener completes a promise with the channel
 * on success, a CancellationException on cancel, or else the failure's cause.
 */
package com.alvator.gravity.netty4

import java.util.concurrent.CancellationException
import scala.concurrent.{Future, Promise}
import scala.util.Try

import io.netty.channel.{Channel, ChannelFuture, ChannelFutureListener}

object FutureUtil {
  def toFuture(cf: ChannelFuture): Future[Channel] = {
    val p = Promise[Channel]()

    cf.addListener(new ChannelFutureListener {
      def operationComplete(future: ChannelFuture): Unit = {
        p.complete(Try {
          if (future.isSuccess) future.channel
          else if (future.isCancelled) throw new CancellationException
          else throw future.cause
        })
      }
    })

    p.future
  }
}
