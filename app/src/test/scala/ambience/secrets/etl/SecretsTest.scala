/*
 * Runs the three secrets chain steps one at a time against secrets stored directly in the Secrets
 * collection. run wraps one step into a chain run as the ETL test user, feeds it a single document
 * and returns the first output document, waiting up to 30 seconds. The steps depend on order:
 * TokeniseData makes a token, which is looked up, deleted, looked up again to show the deletion,
 * and finally looked up with a secret owned by another user.
 */
package ambience.secrets.etl

import scala.concurrent.duration._

import ambience.api.{ChainRunner, Secrets}
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class SecretsTest extends munit.FunSuite {
  /**
   * The whole test may take up to 120 seconds: it readies the platform and then runs six chains,
   * each allowed 30 seconds.
   */
  override val munitTimeout = Duration(120, "s")

  def run(stepType: String, settings: Json, input: Document): Document =
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), settings)), Observable(input))
      .toListL.runSyncUnsafe(30.seconds).head

  test("a value tokenised, looked up by its token and deleted") {
    ready
    // the program's secrets: one the test user owns, one of another user
    Elixir.get[CodexDB].getCodexCollection("Secrets").flatMap(_.insertManyT(List(
      Document("name" -> "card-key", "value" -> "a secret of 127.0.0.1", "owner" -> user.id, "access" -> Document("roles" -> BsonArray())),
      Document("name" -> "other", "value" -> "not the test user's", "owner" -> "someone-else", "access" -> Document("roles" -> BsonArray())))))
      .runSyncUnsafe(10.seconds)
    // Of the two secrets inserted, only the one whose owner is the test user is expected in the
    // names.
    assertEquals(Elixir.get[Secrets].getSecretsNames(user).runSyncUnsafe(10.seconds), List("card-key"))
    val secret = "secret" -> Json.fromString("card-key")
    // The whole card subdocument goes into the token. The step is named by its settings fields
    // card, token and card-key.
    val tokenised = run("secrets.TokeniseData", Json.obj("field" -> Json.fromString("card"), "tokenField" -> Json.fromString("token"), secret),
      Document("card" -> Document("number" -> "4111", "name" -> "A")))
    // The tokenised field itself is gone from the output; only the token in the token field
    // remains.
    assert(!tokenised.contains("card"), tokenised.toJson)
    val token = tokenised.get[BsonString]("token").get

    val lookup = Json.obj("tokenField" -> Json.fromString("token"), "resultField" -> Json.fromString("card"), secret)
    val found = run("secrets.LookupToken", lookup, Document("token" -> token))
    // The lookup restores the original subdocument under resultField, with the same keys and
    // values it had before tokenising.
    assertEquals(found.get[BsonDocument]("card"), Some(BsonDocument("number" -> "4111", "name" -> "A")))

    val deleted = run("secrets.DeleteToken", Json.obj("tokenField" -> Json.fromString("token")), Document("token" -> token))
    assert(!deleted.contains("token"))
    // After DeleteToken, the same token no longer yields a card field.
    assertEquals(run("secrets.LookupToken", lookup, Document("token" -> token)).get[BsonDocument]("card"), None)

    val wrongSecret = Json.obj("tokenField" -> Json.fromString("token"), "resultField" -> Json.fromString("card"), "secret" -> Json.fromString("other"))
    // With another user's secret, the lookup returns the input record unchanged instead of failing
    // the chain.
    assertEquals(run("secrets.LookupToken", wrongSecret, Document("token" -> token)), Document("token" -> token))
  }
}
