package ambience.etl.pgp

import scala.concurrent.duration._

import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import com.alvator.arch.Elixir
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

class PGPTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  def step(stepType: String, settings: (String, String)*): ChainStep =
    ChainStep(ChainStepType(stepType), Json.fromFields(settings.map { case (k, v) => k -> Json.fromString(v) }))

  test("key generated, certificate extracted, message encrypted, armoured, dearmoured and decrypted") {
    ready
    val steps = List(
      step("pgp.GenerateKey", "userField" -> "user", "emailField" -> "email", "outputField" -> "key"),
      step("pgp.ExtractCert", "keyField" -> "key", "outputField" -> "cert"),
      step("pgp.EncryptMessage", "messageField" -> "message", "certField" -> "cert", "keyField" -> "key", "outputField" -> "enc"),
      step("pgp.AddArmor", "bytesField" -> "enc", "outputField" -> "armoured"),
      step("pgp.RemoveArmor", "textField" -> "armoured", "outputField" -> "dearmoured"),
      step("pgp.DecryptMessage", "encField" -> "dearmoured", "certField" -> "cert", "keyField" -> "key", "outputField" -> "plain")
    )
    val out = Elixir.get[ChainRunner].runChain(user, "pgp", steps,
      Observable(Document("user" -> "Alice", "email" -> "alice@127.0.0.1", "message" -> "hello pgp")))
      .toListL.runSyncUnsafe(60.seconds).head

    assert(out.get[BsonString]("key").get.getValue.startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----"))
    assert(out.get[BsonString]("cert").get.getValue.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"))
    assert(out.get[BsonString]("armoured").get.getValue.startsWith("-----BEGIN PGP MESSAGE-----"))
    assert(!new String(out.get[BsonBinary]("dearmoured").get.getData, "ISO-8859-1").startsWith("-----"))
    assertEquals(new String(out.get[BsonBinary]("plain").get.getData, "UTF-8"), "hello pgp")
  }
}
