/*
 * Shared helpers for ETL request handling. They turn a user record into credentials, look up
 * enabled users and copy job definitions into Running summaries. They also wrap text, JSON,
 * gzipped JSON, BSON or raw bytes into GravityResponse values with matching content-type headers.
 * Chain-set lookups go through ChainSetLoader, and chain names become sorted select choices.
 */
package ambience.etl

import ambience.api.Jobs.JobDefinition
import ambience.etl.OpusConstants.Success
import ambience.module.UserDB
import ambience.module.UserDB.{User => AuthUser}
import ambience.panel.Panel.SelectChoice
import com.alvator.arch.{Credentials, DataBytes, Elixir, Token}
import com.alvator.gravity.Gravity.{Headers, Status}
import com.alvator.gravity.GravityResponse.ContentDisposition
import com.alvator.gravity.{Gravity, GravityResponse}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task

object Helpers {
  def credentials(ui: AuthUser): Credentials =
    // Credentials are always built as not admin, not anonymous and not needing a password change;
    // only id, name and privileges come from the user record.
    Credentials(Token(ui.id), ui.name, ui.privileges, Credentials.IsAdmin(false), Credentials.IsAnon(false), Credentials.ChangePassword(false))

  /**
   * Yields None when no user has that name or when UserDB.filterEnabled drops the user found.
   */
  def user(userName: String): Task[Option[AuthUser]] = UserDB.filterEnabled(Elixir.get[UserDB].getUserByName(userName))

  def running(jd: JobDefinition): Running =
    Running(jd.id, jd.chainSetId, jd.mode, jd.started, jd.stopped, jd.owner, jd.description, jd.recordCount, jd.status)

  def TextResponse(txt: String): GravityResponse = GravityResponse.text(txt)
  def TextResponse(code: Status, txt: String): GravityResponse = GravityResponse.text(code, txt)
  def JSONResponse(json: String): GravityResponse = GravityResponse.json(json)
  def JSONResponse(code: Status, json: String): GravityResponse = {
    val headers = Headers(GravityResponse.Json)
    val bytes = DataBytes(json)
    GravityResponse(code, headers, bytes)
  }
  /**
   * No status is passed, so the GravityResponse default applies, and the bytes are sent as given
   * under the gzip JSON content type.
   */
  def JSONGZResponse(jsonBytes: Array[Byte]): GravityResponse = {
    val headers = Headers(Helpers.JsonGzType)
    val bytes = DataBytes(jsonBytes)
    GravityResponse(headers = headers, body = bytes)
  }
  def BSONResponse(bson: Array[Byte]): GravityResponse = {
    val headers = Headers(Helpers.BsonType)
    val bytes = DataBytes(bson)
    GravityResponse(headers = headers, body = bytes)
  }
  def BytesResponse(code: Status, bytes: Array[Byte], mimeType: String, optFilename: Option[String]): GravityResponse = {
    val contentType = Gravity.Header.ContentType(mimeType)
    // With a filename the disposition is inline; withAttachmentFilename sets an attachment
    // disposition instead.
    val headers = optFilename match {
      case Some(filename) => Headers(contentType, ContentDisposition.inline(filename))
      case None => Headers(contentType)
    }
    val dataBytes = DataBytes(bytes)
    GravityResponse(code, headers, dataBytes)
  }
  def ErrorResponse(code: Int, reason: String): GravityResponse = GravityResponse.text(Status(code), reason)

  def getChainChoices(user: AuthUser, csId: ChainSetIdentifier): Task[List[SelectChoice]] =
    ChainSetLoader.getChainSet(user, csId).map {
      case Some(chainSet) => toChoices(chainSet.chains.keySet)
      case None => Nil
    }

  /**
   * Sorting gives a stable order: {"b","a"} yields choices a then b, each with its own name as a
   * JSON string value.
   */
  def toChoices(set: Set[String]): List[SelectChoice] = set.toList.sorted.map(s => SelectChoice(s, Json.fromString(s)))

  def getChainSet(user: AuthUser, csId: ChainSetIdentifier): Task[Option[ETLChainSet]] = ChainSetLoader.getChainSet(user, csId)

  def withAttachmentFilename(response: GravityResponse, filename: String): GravityResponse =
    response.withHeader(ContentDisposition.attachment(filename))

  val JsonGzType: Gravity.Header = Gravity.Header.ContentType("application/json+gzip")
  val BsonType: Gravity.Header = Gravity.Header.ContentType("application/bson")

  /**
   * Built once, when Helpers is first initialized, from Success serialized as compact JSON.
   */
  val JSONSuccess: GravityResponse = JSONResponse(Success.asJson.noSpaces)
}
