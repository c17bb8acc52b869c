/*
 * Finds one stored download document that a user is allowed to see and returns it as JSON, and
 * also exposes the configured openable content types and UI actions. The access filter is resolved
 * before the Mongo query runs.
 */
package ambience.ud

import ambience.framework.{URFilter2, UUIDDocumentManager2}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe._
import io.circe.parser._
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.Filters.{and, eq => mEq}
import scala.jdk.CollectionConverters._

/**
  * Manages file downloads
  */
class DownloadManager extends UUIDDocumentManager2 with UDManager with LoggingHelper2 {

  def get(user: User, name: String, category: Option[String]): Task[Option[Json]] =
    URFilter2.getAccessFilter(user).flatMap { aFilter =>
      // Documents are keyed by "<category>_<name>"
      val categoryAndName = category.getOrElse("") + "_" + name
      // With no category the key starts with the underscore, so name "report" gives "_report".
      val filters = and(mEq("category_name", BsonString(categoryAndName)), aFilter)
      cltn.findOneO(filters).headOptionL.map { docOpt =>
        // A document that fails JSON parsing yields None, the same as no match.
        docOpt.flatMap(doc => parse(doc.toJson()).toOption)
      }
    }
}

object DownloadManager {
  lazy val projectConfig = Elixir.get[ambience.module.ProjectConfig]
  lazy val canOpenArray =
    // Read from the project config on first use.
    projectConfig.pc.getStringList("modules.download.content-type.can-open").asScala

  final case class UIPrivilege(value: String) extends AnyVal
  final case class UIAction(value: String) extends AnyVal

  val editAction = UIAction("edit")
  val deleteAction = UIAction("delete")

  val actionList = List(editAction, deleteAction)

  /**
   * Returns the configured content types as a JSON array of strings.
   */
  def canOpenList(): Json = Json.fromValues(canOpenArray.map { (value: String) => Json.fromString(value) })
}
