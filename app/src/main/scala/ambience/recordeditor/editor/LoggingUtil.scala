/*
 * Builds audit-field updates for a record edit: the current user and the editor's configured added
 * and last-modified field names are taken from an ActionContext, then turned into lists of (Field,
 * Json) pairs stamped with a caller-supplied time.
 */
package ambience.recordeditor.editor

import ambience.recordeditor.Model.{AddedField, Field, LastModifiedField}
import com.alvator.coredata.Data
import io.circe.Json
import io.circe.syntax.*

object LoggingUtil:
  final case class Added(field: AddedField, userId: String, userName: String)
  final case class LastModified(field: LastModifiedField, userId: String, userName: String)

  def getAdded(cxt: ActionContext): Added =
    // With no added config, all three names are None, so buildAddedList returns Nil.
    val added = cxt.recordEditor.addedOption.getOrElse(AddedField(None, None, None))
    Added(added, cxt.user.id, cxt.user.name)

  def getLastModified(cxt: ActionContext): LastModified =
    val lastModified = cxt.recordEditor.lastModifiedOption.getOrElse(LastModifiedField(None, None, None))
    LastModified(lastModified, cxt.user.id, cxt.user.name)

  def buildAddedList(added: Added, now: Long) =
    val field = added.field
    // Each configured name adds at most one pair, so the result has zero to three entries.
    buildList(field.added,       now.asJson,                     Data.TimestampType) ++
    buildList(field.addedBy,     Json.fromString(added.userId),   Data.StringType)    ++
    buildList(field.addedByName, Json.fromString(added.userName), Data.StringType)

  def buildLastModifiedList(lastModified: LastModified, now: Long) =
    val field = lastModified.field
    buildList(field.lastModified,       now.asJson,                            Data.TimestampType) ++
    buildList(field.lastModifiedBy,     Json.fromString(lastModified.userId),   Data.StringType)    ++
    buildList(field.lastModifiedByName, Json.fromString(lastModified.userName), Data.StringType)

  def buildList(nameOpt: Option[String], value: Json, dataType: Data.Type): List[(Field, Json)] =
    // Empty or missing names are dropped; a name such as "mod" becomes Field("mod", "mod",
    // dataType).
    nameOpt.filter(_.nonEmpty).map: m =>
      List(Field(m, m, dataType) -> value)
    .getOrElse(Nil)
