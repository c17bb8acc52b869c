package ambience.secrets.etl

import scala.concurrent.duration._

import ambience.api.{ChainRunner, Secrets}
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class SecretsTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  /** The named secrets of the host, one secret the test user may use. */
  object TestSecrets extends Secrets {
    def getSecretsNames(u: User): Task[List[String]] = Task.now(if (u.id == user.id) List("card-key") else Nil)
    def getSecret(u: User, name: String): Task[Option[Secrets.Value]] =
      Task.now(Option.when(u.id == user.id && name == "card-key")(Secrets.Value("a secret of 127.0.0.1")))
  }

  def run(stepType: String, settings: Json, input: Document): Document =
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), settings)), Observable(input))
      .toListL.runSyncUnsafe(30.seconds).head

  test("a value tokenised, looked up by its token and deleted") {
    ready
    if (Elixir.getOpt[Secrets].isEmpty) Elixir.registerInstance[Secrets](TestSecrets)
    val secret = "secret" -> Json.fromString("card-key")
    val tokenised = run("secrets.TokeniseData", Json.obj("field" -> Json.fromString("card"), "tokenField" -> Json.fromString("token"), secret),
      Document("card" -> Document("number" -> "4111", "name" -> "A")))
    assert(!tokenised.contains("card"), tokenised.toJson)
    val token = tokenised.get[BsonString]("token").get

    val lookup = Json.obj("tokenField" -> Json.fromString("token"), "resultField" -> Json.fromString("card"), secret)
    val found = run("secrets.LookupToken", lookup, Document("token" -> token))
    assertEquals(found.get[BsonDocument]("card"), Some(BsonDocument("number" -> "4111", "name" -> "A")))

    val deleted = run("secrets.DeleteToken", Json.obj("tokenField" -> Json.fromString("token")), Document("token" -> token))
    assert(!deleted.contains("token"))
    assertEquals(run("secrets.LookupToken", lookup, Document("token" -> token)).get[BsonDocument]("card"), None)

    val wrongSecret = Json.obj("tokenField" -> Json.fromString("token"), "resultField" -> Json.fromString("card"), "secret" -> Json.fromString("other"))
    assertEquals(run("secrets.LookupToken", wrongSecret, Document("token" -> token)), Document("token" -> token))
  }
}
