/*
 * Unchecked RuntimeException subclass that carries only a message string.
 */
package com.alvator.codex

class CodexException(msg: String) extends RuntimeException(msg)
