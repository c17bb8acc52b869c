/*
 * Upload records count as complete only with the existingFieldName() field plus name, category,
 * owner, access and lastModified, and fixNameDeleted returns them unchanged.
 */
package ambience.recyclebin

import com.alvator.mongodb.MongoDB
import org.mongodb.scala.bson.collection.immutable.Document

class UploadRestoreHandler(mongoDB: MongoDB, cltnName: String, uniqueKey: String)
  extends RestoreHandler(mongoDB, cltnName, uniqueKey)
{
  override def requiredFields: List[String] =
    existingFieldName() :: "name" :: "category" :: "owner" :: "access" :: "lastModified" :: Nil

  override def fixNameDeleted(doc: Document): Document = doc
}
