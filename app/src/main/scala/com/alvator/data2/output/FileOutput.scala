package com.alvator.data2.output

import java.io.OutputStream

/**
 * Where data stores write files given by path.
 */
trait FileOutput {
  def exists(path: String): Boolean

  def getOutputStream(path: String, append: Boolean): OutputStream
}

/**
 * Where data stores write files given as "repository:" paths; the server's repository supplies it
 * through Elixir.
 */
trait RepositoryOutput extends FileOutput
