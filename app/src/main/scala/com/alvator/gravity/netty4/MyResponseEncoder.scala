/*
 * Netty HTTP response encoder whose outbound-message check simply defers to the parent.
 */
package com.alvator.gravity.netty4

import io.netty.handler.codec.http._

class MyResponseEncoder extends HttpResponseEncoder {

	override def acceptOutboundMessage(msg: AnyRef): Boolean = {
	  super.acceptOutboundMessage(msg)
	}

}
