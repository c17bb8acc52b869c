package com.alvator.arch.util

object ByteUtil {
  /** Two lower-case hex digits a byte. */
  def toHex(bytes: Array[Byte]): String = {
    val sb = new StringBuilder(bytes.length * 2)
    bytes.foreach(b => sb.append(f"${b & 0xff}%02x"))
    sb.toString
  }
}
