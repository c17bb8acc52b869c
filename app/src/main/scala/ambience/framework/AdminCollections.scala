package ambience.framework

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import monix.eval.Task

/** The collections of users and roles, in the admin database. */
object AdminCollections {
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  def usersT: Task[CodexCollection] = codexDB.getAdminCodexCollection("Users")
  def rolesT: Task[CodexCollection] = codexDB.getAdminCodexCollection("Roles")
}
