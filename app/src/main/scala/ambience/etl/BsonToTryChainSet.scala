/*
 * Turns a MongoDB document into an ETLChainSet: BSON is rendered to JSON text, parsed with circe,
 * migrated, then decoded, with decode errors becoming a failed Task.
 */
package ambience
package etl

import com.alvator.arch.LoggingHelper2
import io.circe._
import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._
import monix.eval.Task
import org.bson.BsonDocument
import org.mongodb.scala.Document

import scala.util.{Failure, Success, Try}

object BsonToTryChainSet extends LoggingHelper2 {
  def run(doc: Document): Task[ETLChainSet] = {
    // A parse failure throws here, while run is called, not inside the returned Task.
    val bson = toJson(doc.toBsonDocument)
    val result = fromJson(bson)
    Task.fromTry(result)
  }

  def fromJson(json: Json): Try[ETLChainSet] = {
    // Migration runs before decoding, so the decoder sees the migrated shape.
    val json1 = ETLChainSet.migrate(json)
    json1.as[ETLChainSet] match {
      case Right(cs)  => Success(cs)
      case Left(err)  => Failure(err)
    }
  }

  def toJson(doc: BsonDocument): Json = parse(BsonToJsonString(doc)) match {
    case Right(json)  => json
    case Left(err)    =>
      log.error(s"Error parsing $doc\n$err")
      throw new RuntimeException(s"Unexpected error parsing document $err")
  }

  val DefaultJSON: Json = ETLChainSet(workgroups = Nil).asJson
}
