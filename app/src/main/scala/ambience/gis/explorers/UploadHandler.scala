/*
 * Checks uploaded GIS explorer JSON for the shared safe-upload flow and writes an audit record for
 * each upload. isValidContent runs the module's explorer test, turns a failure into a decoding
 * error tagged "gis-explorer", and on success pulls out the document's id and name.
 */
package ambience
package gis
package explorers

import cats.implicits._

import com.alvator.ext.circe._

import io.circe._

import monix.eval.Task

import org.mongodb.scala.bson.BsonString


import framework.SafeUploadHandler
import framework.SafeUploadHandler._

object UploadHandler extends SafeUploadHandler {
  val cltnT = Collections.explorerT
  lazy val component = com.alvator.api.AuditAPI.Component("gis-explorer", "main")

  def isValidContent(json: Json) = 
    ExplorersModule.testExplorer(json)
      .left.map(err => decodingFailed("gis-explorer", err))
      .map(json => {
        // A missing or non-string _id or name becomes an empty string rather than a failure.
        val id   = json.hcursor.downField("_id").as[String].toOption.getOrElse("")
        val name = json.hcursor.downField("name").as[String].toOption.getOrElse("")

        ExtractedInfo(BsonString(id), name)
      })

  override def audit(
    request: SafeUploadHandler.Request, result: SafeUploadHandler.Result
  ): Task[Unit] = SafeUploadHandler.audit(component, request, result)
}
