/*
 * Records audit entries for data import runs. success and fail build a metadata document with
 * buildMetadata, turn it into an Action through getAuditAction, wrap it in an AuditMessage under
 * the "mod-import"/"ImportRunner" component and append it through the lazily resolved appender.
 * auditMessage builds the same kind of message but returns it instead of appending it.
 */
package ambience.ie.importdata

import ambience.importdata.ImportModel.ItemImportSettings
import ambience.module.UserDB.User
import com.alvator.api.AuditAPI._
import com.alvator.arch.Elixir
import org.bson._
import org.mongodb.scala.bson.BsonDateTime
import org.mongodb.scala.bson.collection.immutable.Document

/**
  * Helper object for auditing
  */
object AuditHelper {

  lazy val audit: AuditAppender = Elixir.get[AuditAppender]

  lazy val clock = Elixir.get[com.alvator.arch.Clock]

  lazy val auditComponent = Component("mod-import", "ImportRunner")

  def success(user: User, is: ItemImportSettings, totalRecordCount: Long, isRevert: Boolean): Unit = {

    // On revert the action is prefixed, so "delete" becomes "reverted delete" in both the metadata
    // and the Action's map.
    val is2 = if (isRevert) is.copy(action = "reverted " + is.action) else is

    val md: Document = buildMetadata(user, is2)

    val msg = AuditMessage(user.name, auditComponent, getAuditAction(success = true, is2, md, totalRecordCount))
    audit.append(msg)
  }

  def fail(user: User, is: ItemImportSettings, msg: String): Unit = {
    val md: Document = buildMetadata(user, is)
    // The failure text is stored as a string, so it survives the string filter in getAuditAction;
    // the record count is fixed at 0.
    val doc = md.updated("failureMessage", org.mongodb.scala.bson.BsonString(msg))
    val amsg = AuditMessage(user.name, auditComponent, getAuditAction(success = false, is, doc, 0L))
    audit.append(amsg)
  }

  def auditMessage(user:User, is: ItemImportSettings, md: BsonDocument, totalRecordCount: Long): AuditMessage =
    // This uses the "ImportHandler" component, is always marked successful and is not appended.
    AuditMessage(user.name, Component("mod-import", "ImportHandler"), getAuditAction(success = true, is, Document(md), totalRecordCount))

  def getAuditAction(success: Boolean, is: ItemImportSettings, md: Document, totalRecordCount: Long): Action = {
    import org.mongodb.scala.bson.BsonString

    // keep only the string-valued metadata entries
    val map: Map[String, String] = md.keySet.map(k => k -> md.get(k)).collect {
      // Non-string values such as isGZip, fileSize and created are dropped here; fileSize is added
      // back below as text.
      case (k, Some(s: BsonString)) => k -> s.getValue
    }.toMap

    // On a key clash, the entries on the right replace the metadata values.
    val md2: Map[String, String] = map ++
      Map( "totalRecordCount" -> totalRecordCount.toString,
           "action" -> is.action, "fileSize" -> is.fileInfo.fileSize.toString )

    // The JSON detail keeps every field, with the count as int64; the target reads like
    // "db1-items".
    val doc2: Document = md.updated("totalRecordCount", new BsonInt64(totalRecordCount))
    Action(success, is.database + "-" + is.collection, "insert-data", Some(doc2.toJson()), md2)
  }

  def buildMetadata(user: User, is: ItemImportSettings): Document = {
    // For xlsx, the file name is stripped from the item name: item "sales.xlsx Q1" with file
    // "sales.xlsx" gives "Q1".
    val sheetName = if (is.fileInfo.importType == "xlsx") is.itemName.value.replace(is.fileInfo.fileName, "").trim else "-"
    val bdoc = new BsonDocument().
      append("_id", org.mongodb.scala.bson.BsonString(is.importId.value)).
      append("importItemId", org.mongodb.scala.bson.BsonString(is.itemId.value)).
      append("importItemName", org.mongodb.scala.bson.BsonString(is.itemName.value)).
      append("owner", new BsonString(user.id)).
      append("ownerName", new BsonString(user.name)).
      append("filename", new BsonString(is.fileInfo.fileName)).
      append("sheetName", new BsonString(sheetName)).
      append("isGZip", new BsonBoolean(is.fileInfo.isGZip)).
      append("fileSize", new BsonInt64(is.fileInfo.fileSize)).
      append("name", new BsonString(is.name)).
      append("contentType", new BsonString(is.fileInfo.contentType)).
      append("database", new BsonString(is.database)).
      append("collection", new BsonString(is.collection)).
      append("importType", new BsonString(is.fileInfo.importType)).
      append("description", new BsonString(is.description)).
      append("category", new BsonString(is.category)).
      append("action", new BsonString(is.action)).
      append("schemaChanged", new BsonBoolean(is.originalSchemaChanged)).
      append("dataset", new BsonString(is.dataset.getOrElse(""))).
      append("created", BsonDateTime(clock.now()))

    Document(bdoc)
  }
}
