/*
 * Runs each json step alone through the ChainRunner on one input record and compares the output
 * records. run calls ready first, names the chain after the step type, and waits up to 30 seconds
 * for the output list.
 */
package ambience.etl

import scala.concurrent.duration._

import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document
import pdi.jwt.{Jwt, JwtAlgorithm, JwtClaim}
import EtlTestSupport._

/** Each json step run by the program's ChainRunner, as other modules run steps. */
class JsonStepsTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  def run(stepType: String, settings: Json, input: Document): List[Document] = {
    ready
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), settings)), Observable(input))
      .toListL.runSyncUnsafe(30.seconds)
  }

  test("json.Reader turns JSON bytes into records") {
    // The bytes hold a JSON array, which gives one output record per element, without the input's
    // "bytes" field.
    val out = run("json.Reader", Json.obj(), Document("bytes" -> BsonBinary("""[{"a":1},{"a":2}]""".getBytes("UTF-8"))))
    assertEquals(out, List(Document("a" -> 1), Document("a" -> 2)))
  }

  test("json.Record outputs its JSON merged with each record") {
    // With override, the step's b=2 replaces the record's b=1 and a is kept.
    val out = run("json.Record", Json.obj("merge" -> Json.fromString("override"), "json" -> Json.obj("b" -> Json.fromInt(2))),
      Document("a" -> 1, "b" -> 1))
    assertEquals(out, List(Document("a" -> 1, "b" -> 2)))
  }

  test("json.StringReader turns a JSON string field into its value") {
    val out = run("json.StringReader", Json.obj("field" -> Json.fromString("j")), Document("j" -> """{"x":[1,2]}"""))
    // The string field is replaced in place by its parsed value, here a nested document holding an
    // array.
    assertEquals(out.head.get[BsonDocument]("j").map(d => Document(d)), Some(Document("x" -> List(1, 2))))
  }

  test("json.StringWriter turns a field's value into JSON text") {
    val out = run("json.StringWriter", Json.obj("field" -> Json.fromString("j")), Document("j" -> Document("x" -> 1)))
    assertEquals(out.head.get[BsonString]("j").map(_.getValue), Some("""{"x":1}"""))
  }

  test("json.JWTDecoder outputs the claims of a token signed with the secret, nothing for a wrong secret") {
    // The token is signed with HS256 and "secret". The settings name the fields that hold the
    // secret, the token and the decoded claims.
    val token = Jwt.encode(JwtClaim("""{"sub":"someone"}"""), "secret", JwtAlgorithm.HS256)
    val settings = Json.obj("secretField" -> Json.fromString("key"), "jwtField" -> Json.fromString("token"),
      "outputField" -> Json.fromString("claims"))
    val good = run("json.JWTDecoder", settings, Document("key" -> "secret", "token" -> token)).head
    assertEquals(good.get[BsonDocument]("claims").map(_.getString("sub").getValue), Some("someone"))
    // With the wrong secret the record still comes out, but without a claims field.
    val bad = run("json.JWTDecoder", settings, Document("key" -> "other", "token" -> token)).head
    assertEquals(bad.get[BsonDocument]("claims"), None)
  }
}
