package ambience.etl
package src

import java.io.File

import com.alvator.arch.{Elixir, SystemConfig}

import scala.jdk.CollectionConverters._

/** The local folders URL steps may read file: URLs from: `elixir.data.url.readable`. */
object URLConfig {
  lazy val URLReadable: List[File] =
    Elixir.get[SystemConfig].config.getStringList("elixir.data.url.readable").asScala.map(new File(_).getCanonicalFile).toList
}

extension (file: File)
  /** The file is the folder or lies below it, `..` and links resolved. */
  def isChildOf(dir: File): Boolean = file.getCanonicalFile.toPath.startsWith(dir.getCanonicalFile.toPath)
