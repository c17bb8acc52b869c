/*
 * Turns script text into a stable id: "fn" followed by the 64 lowercase hex digits of a SHA-256
 * digest. Code that differs only in surrounding whitespace gets the same id.
 */
package com.alvator.arch

import java.nio.charset.StandardCharsets

object ScriptCodeId {
    // Id built from the SHA-256 digest of the trimmed code
    def apply(code: String): String = {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val bytes  = digest.digest(code.trim ().getBytes(StandardCharsets.UTF_8))
        s"fn${hex(bytes)}"
    }

    protected def hex(bytes: Array[Byte]): String = {
        val sb = new StringBuilder

        // Masking with 0xff reads each signed byte as 0 to 255, so -1 becomes "ff", and %02x pads
        // values below 16 to two digits.
        bytes.foreach((b: Byte) => sb.append("%02x".format(b & 0xff)))

        sb.toString
    }
}
