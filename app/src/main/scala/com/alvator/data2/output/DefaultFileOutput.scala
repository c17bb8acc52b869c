package com.alvator.data2.output

import java.io.{File, FileOutputStream, OutputStream}
import java.net.{URL, URLDecoder}

import com.alvator.arch.Elixir
import com.typesafe.config.Config

import scala.jdk.CollectionConverters._

object DefaultFileOutput extends FileOutput {
  lazy val config: Config              = Elixir.get[Config]
  /**
   * Read once and canonicalised, to match the canonical form compared in isWriteAllowed.
   */
  lazy val WritablePaths: List[String] = config.
    getStringList("elixir.data.ds.writable").asScala.toList.map(new File(_).getCanonicalPath)

  // path is a URL; only its file part is used
  def getFile(path: String): File = {
    // Only the file part is kept, and percent escapes are decoded (a literal '+' stays a '+').
    val url = new URL(path)
    new File(URLDecoder.decode(url.getFile.replace("+", "%2B"), "UTF-8"))
  }

  /**
   * Appending the separator stops a root like /data/out from also admitting /data/output.
   */
  def isWriteAllowed(file: File): Boolean = {
    // Canonical form resolves .. and symlinks, so a path cannot reach outside a writable root by
    // text alone.
    val test = file.getCanonicalPath
    // the file must be one of the writable paths or lie below one of them
    WritablePaths.exists(p => test == p || test.startsWith(if (p.endsWith(File.separator)) p else p + File.separator))
  }

  override def exists(path: String): Boolean = {
    val file = getFile(path)
    if (isWriteAllowed(file)) {
      getFile(path).exists()
    }
    else throw new RuntimeException(s"Access denied by FileOutput to ${file.getCanonicalPath}. See elixir.data.ds.writable")
  }

  override def getOutputStream(path: String, append: Boolean): OutputStream = {
    val file = getFile(path)
    if (isWriteAllowed(file)) {
      file.getParentFile.mkdirs()
      new FileOutputStream(file, append)
    }
    else throw new RuntimeException(s"Access denied by FileOutput to ${file.getCanonicalPath}. See elixir.data.ds.writable")
  }
}
