/*
 * Checks that uploaded JSON decodes as a TemplateFile, keys it by its _id, and drops the name and
 * owner fields from documents before storing.
 */
package ambience.text.templates

import ambience.framework.SafeUploadHandler
import ambience.text.templates.ManagementModule.TemplateFile
import com.alvator.codex.CodexCollection
import io.circe.Json
import io.circe.generic.auto._
import monix.eval.Task
import org.mongodb.scala.bson._
import SafeUploadHandler._

object UploadHandler extends SafeUploadHandler {

  lazy val cltnT: Task[CodexCollection] = Collections.textTemplatesT

  def isValidContent(json: Json): Either[Task[Result], ExtractedInfo] = {
    json.as[TemplateFile] match {
      // The template's _id serves as both the BSON key and the plain identifier.
      case Right(value) => Right(ExtractedInfo(BsonString(value._id), value._id))
      case Left(err)    => Left(decodingFailed("text-template", err))
    }
  }

  override def interceptStore(doc: Document): Document = doc - "name" - "owner"
}
