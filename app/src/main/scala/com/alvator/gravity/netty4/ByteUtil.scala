/*
 * Copies a ByteBuf's readable bytes into a new array without moving its reader index, and returns
 * an empty array when nothing is readable.
 */
package com.alvator.gravity.netty4

import io.netty.buffer.ByteBuf

object ByteUtil {
  def getByteArray(buf: ByteBuf): Array[Byte] = {
    if (buf.isReadable) {
      if (buf.hasArray) {
        val start = buf.arrayOffset + buf.readerIndex
        java.util.Arrays.copyOfRange(buf.array, start, start + buf.readableBytes)
      } else {
        val count = buf.readableBytes
        val bytes = new Array[Byte](count)
        buf.getBytes(buf.readerIndex, bytes)
        bytes
      }
    } else {
      new Array[Byte](0)
    }
  }
}
