package ambience.module

import com.alvator.arch.Elixir
import com.alvator.codex.{CodexDB, CodexFilter}
import monix.eval.Task
import org.mongodb.scala.bson.{BsonBoolean, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/**
 * Maintenance mode: when on, pages tell users the platform is under maintenance. Kept in the
 * admin `Settings` collection so it survives restarts; `load` reads it at start.
 */
object MaintenanceMode {
  val Id = "maintenance-mode"

  @volatile private var enabled: Boolean = false

  private def cltnT = Elixir.get[CodexDB].getAdminCodexCollection("Settings")
  private val idFilter = CodexFilter.Eq("_id", BsonString(Id))

  def isEnabled: Boolean = enabled

  def setEnabledT(value: Boolean): Task[Unit] =
    for {
      cltn <- cltnT
      _    <- cltn.upsertOneT(idFilter, Document("_id" -> BsonString(Id), "enabled" -> BsonBoolean(value)))
    } yield enabled = value

  def load(): Task[Unit] =
    for {
      cltn <- cltnT
      doc  <- cltn.findO(idFilter).firstOptionL
    } yield enabled = doc.flatMap(_.get[BsonBoolean]("enabled")).exists(_.getValue)
}
