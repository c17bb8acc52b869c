/*
 * Writes record-editor changes to the audit appender. Each entry carries the user, the location, a
 * fixed record-editor/json-patch component and an Action id, plus the diff rendered as compact
 * JSON. Config flags for public and private auditing are read lazily and combined in AuditEnabled,
 * but logChanges does not check them itself.
 */
package ambience.recordeditor.audit

import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir

object Audit {

  sealed trait Action { def id: String }
  object Edited    extends Action { val id = "Edited"    }
  object Deleted   extends Action { val id = "Deleted"   }
  object Undeleted extends Action { val id = "Undeleted" }
  object Added     extends Action { val id = "Added"     }

  /**
   * Lazy, so the config key is read on first access, not when Audit loads.
   */
  lazy val AuditPublicEnabled: Boolean = Elixir.get[com.typesafe.config.Config]
    .getBoolean("ambience.modules.record-editor.audit.public")

  lazy val AuditPrivateEnabled: Boolean = Elixir.get[com.typesafe.config.Config]
    .getBoolean("ambience.modules.record-editor.audit.private")

  lazy val AuditEnabled: Boolean = AuditPublicEnabled || AuditPrivateEnabled

  lazy val auditAPI: AuditAppender = Elixir.get[AuditAppender]
  lazy val auditComponent: Component = Component("record-editor", "json-patch")

  def logChanges(user: String, location: String, action: Action, pair: DiffPair): Unit = {
    // noSpaces gives single-line JSON with no whitespace.
    val info = for (json <- pair.diffJson) yield json.noSpaces
    auditAPI.append(AuditMessage(user, auditComponent, Success(location, action.id, info)))
  }

}
