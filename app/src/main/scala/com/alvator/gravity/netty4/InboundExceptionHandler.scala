/*
 * Closes the channel on any exception that reaches this handler, without logging it or passing it
 * on.
 */
package com.alvator.gravity.netty4

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter

import com.alvator.arch.LoggingHelper2

class InboundExceptionHandler extends ChannelInboundHandlerAdapter with LoggingHelper2 {

	override def exceptionCaught(ctx: ChannelHandlerContext, ex: Throwable): Unit = {
	  ctx.close
	}

}
