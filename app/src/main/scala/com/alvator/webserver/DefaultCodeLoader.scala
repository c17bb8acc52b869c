package com.alvator.webserver

/**
 * Loads the client script once, on first use.
 */
class DefaultCodeLoader(val options: CodeLoader.Options) extends CodeLoader {
  protected lazy val code: Option[CodeLoader.Code] = CodeLoader.load(options)
}
