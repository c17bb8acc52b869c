/*
 * Turns a request's JSON into a signed JWT by running a single "json.JWTEncoder" step through the
 * shared ChainRunner. The JSON becomes one input document, and the first result document's
 * "output" string becomes the response text.
 */
package ambience
package apieditor
package editor

import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.module.UserDB.User
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity.{BadRequestResponse, Status}
import com.alvator.gravity.GravityResponse
import monix.eval.Task

object ETLRunner extends LoggingHelper2 {
  final case class Context(id: String, user: User, json: io.circe.Json)

  /**
   * Looked up from Elixir on first use rather than when the object initialises.
   */
  lazy val runner: ChainRunner = Elixir.get[ChainRunner]

  def encodeJWT(cxt: Context, info: JWTInfo): Task[GravityResponse] = {
    run(cxt, encodeJWT(info)).map {
      case Left(value)  => BadRequestResponse(value)
      case Right(docs)  => docs.headOption match {
        // Only the first result document is read; if its "output" is absent or not read as a
        // BsonString, the spec is reported as invalid.
        case Some(doc) => doc.get[org.bson.BsonString]("output").map(_.getValue) match {
          case Some(key) => GravityResponse.text(key)
          case _         => BadRequestResponse("Invalid Token Spec")
        }
        case _ => GravityResponse(Status.InternalServerError, body = DataBytes("No result document found"))
      }
    }
  }

  def run(cxt: Context, chainStep: ChainStep): Task[Either[String, List[org.mongodb.scala.bson.collection.Document]]] = {
    log.info(s"Running chainStep = $chainStep")
    // The context JSON is serialised compactly as the sole input document, and toListL gathers
    // every output.
    runner.runChain(cxt.user, "", List(chainStep), monix.reactive.Observable(org.mongodb.scala.bson.collection.Document(cxt.json.noSpaces)))
      .toListL
      .map(Right(_))
      .onErrorRecover { case ex =>
        log.warn(ex.getMessage)
        Left(ex.getMessage)
      }
  }

  /**
   * These field names tie together: the input JSON should carry "secret" and "payload", and
   * encodeJWT above reads "output".
   */
  def encodeJWT(info: JWTInfo): ChainStep = ChainStep(
    ChainStepType("json.JWTEncoder"),
    io.circe.Json.obj(
      "algorithm"     -> io.circe.Json.fromString(info.algorithm),
      "secretField"   -> io.circe.Json.fromString("secret"),
      "payloadField"  -> io.circe.Json.fromString("payload"),
      "outputField"   -> io.circe.Json.fromString("output"),
    )
  )
}
