/*
 * Lazily looks up MongoDB and CodexDB through Elixir on first use and exposes a "Layouts"
 * collection from each.
 */
package ambience
package layout

import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.mongodb.{MongoDB, RichMongoCollection}

object Collections {
  lazy val mongoDB = Elixir.get[MongoDB]
  lazy val codexDB = Elixir.get[CodexDB]

  lazy val Layouts = new RichMongoCollection(mongoDB.database getCollection "Layouts")
  lazy val LayoutsT = codexDB.getCodexCollection("Layouts")
}
