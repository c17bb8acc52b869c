/*
 * Looks up resource documents that have a storeCategoryName and returns them as circe JSON, and
 * passes binary content reads to BinaryStoreHelper. Both lookups get the collection through
 * resourcesT, apply the shared existence filter and the findOptions projection, turn each BSON
 * document into JSON text with toJson and parse that text with circe. A parse failure is logged
 * and becomes an empty result rather than a failed Task.
 */
package ambience
package cms
package db

import api.BinaryStore._
import cms.Collections._
import cms.management.resources.BinaryStoreHelper
import com.alvator.codex.CodexFilter._
import com.alvator.codex.{CodexFilter, CodexFindOptions}
import com.alvator.codex.CodexFindOptions.Retain
import com.alvator.arch.LoggingHelper2
import module.UserDB
import io.circe._
import io.circe.parser.parse
import monix.eval.Task
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.Document

object ResourceCodex extends LoggingHelper2 {
  import UserDB._

  val StoreCategoryNameExists: CodexFilter.Exists = Exists("storeCategoryName")

  /**
   * Limits each returned document to these six fields, so the JSON callers receive holds only
   * them.
   */
  val findOptions: CodexFindOptions = CodexFindOptions.projections(
    Retain("storeCategoryName", "contentType", "contentId", "store", "category", "name")
  )

  def getResourcesByContentType(user: User, mimeTypeList: List[String]): Task[Json] = {
    val mimeSet = mimeTypeList.map(BsonString(_)).toSet[org.bson.BsonValue]
    val filter  = And(StoreCategoryNameExists, In("contentType", mimeSet))

    resourcesT
      .flatMap(_.findO(filter, findOptions).toListL)
      .map { (reply: List[Document]) =>
        // documents are combined into a single JSON array before parsing
        parse(reply.map(d => d.toJson()).mkString("[", ",\n", "]")) match {
          // A single unparsable document discards the whole batch, so callers get an empty array
          // rather than the documents that did parse.
          case Left(err) =>
            log.error(s"Error parsing BSON json output: $err")
            Json.fromValues(Nil)

          case Right(json) => json
        }
      }
      .map {
        case res => res
      }
  }

  def getResource(user: User, storeCategoryName: String): Task[Option[Json]] = {
    val filter = And(
      StoreCategoryNameExists,
      Eq("storeCategoryName", BsonString(storeCategoryName)))

    resourcesT
      .flatMap(_.findO(filter, findOptions).firstOptionL)
      .map(_.flatMap { (doc: Document) =>
        parse(doc.toJson()) match {
          case Left(err) =>
            log.error(s"Error parsing BSON json output: $err")
            None

          case Right(json) => Some(json)
        }
      })
      .map {
        case res => res
      }
  }

  def getContentFromBinaryStore(store: LocationId, contentId: ContentId): Task[Option[Array[Byte]]] =
    BinaryStoreHelper.getBytes(store, contentId)
}
