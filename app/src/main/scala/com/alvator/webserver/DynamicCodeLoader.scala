package com.alvator.webserver

/**
 * Loads the client script again whenever its file changes, so a rebuilt script is served without
 * a restart.
 */
class DynamicCodeLoader(val options: CodeLoader.Options) extends CodeLoader {
  @volatile private var current: Option[CodeLoader.Code] = None

  protected def code: Option[CodeLoader.Code] = {
    val file = CodeLoader.laterCodeFile(options)
    current match {
      case Some(c) if c.file == file && c.lastModified == file.lastModified => current
      case _ =>
        current = CodeLoader.load(options)
        current
    }
  }
}
