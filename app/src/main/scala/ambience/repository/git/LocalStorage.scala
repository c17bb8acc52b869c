/*
 * Maps a RepoBranch to directories under a base path read from configuration. The repo (with
 * everything up to its last '@' removed) and the branch each become one escaped path segment, and
 * the repository name sits below them.
 */
package ambience
package repository
package git

import com.alvator.arch.Elixir
import com.typesafe.config.Config
import java.io.File

object LocalStorage {
  lazy val BaseFile = new File(Elixir.get[Config].getString("ambience.repository.git-local-storage"))

  def getLocation(rb: RepoBranch): File = new File(BaseFile, escape(rb.safeRepo) + "/" + escape(rb.branch.value))
  
  def getRepositoryRoot(rb: RepoBranch): File = new File(getLocation(rb), getName(rb))

  /**
   * For example, "host/team/app.git" yields "app".
   */
  def getName(rb: RepoBranch) = rb.repo.value.split("/").lastOption.map(_.stripSuffix(".git")).getOrElse("<unknown>")

  val Disallowed = "/?*:\\"

  def escape(s: String): String = s.map { ch => if (Disallowed.contains(ch)) '_' else ch }
}
