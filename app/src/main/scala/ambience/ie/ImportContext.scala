/*
 * Holds the settings of one import as a single immutable value: the user, the target database and
 * collection with a separate temporary collection, and the uploaded file with its name, content
 * type, size and gzip flag.
 */
package ambience.ie

import java.io.File

import ambience.module.{UserDB => db}
import org.bson.types.ObjectId

case class ImportContext(id: ObjectId,
                         user: db.User,
                         name: String,
                         description: String,
                         category: String,
                         database: String,
                         collection: String,
                         tempCollection: String,
                         action: String,
                         isGZip: Boolean,
                         stripIdField: Boolean,
                         contentType: String,
                         fileName: String,
                         file: File,
                         fileSize: Long,
                         importType: String)
