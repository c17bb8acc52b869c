/*
 * Exercises business rules end to end in the running `TestPlatform`. A lazily built session
 * cookie, tied to a user holding both business-rules privileges, authorises the HTTP calls. `run`
 * pushes documents through a one-step chain on `ChainRunner`. The rule test depends on its order
 * of steps: it adds the rule set, stores a chain set, chooses that chain set, saves the design,
 * lists its chains and only then runs `RunRules`. The formula tests check computed values and the
 * error mark left when evaluation fails.
 */
package ambience.businessrules

import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.{ETLCollections, EtlTestSupport}
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonInt32, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

/** Business rules in the running program: kept and designed over HTTP by a user holding their privileges, run as ETL steps. */
class BusinessRulesTest extends munit.FunSuite {
  /**
   * The second set holds the privileges; the cookie copies it into the stored user document, so
   * these two privileges are what the HTTP calls are authorised with.
   */
  val user = User("br-user", "br-user", "br@127.0.0.1", Set.empty, Set("mod-business-rules", "mod-business-rules-designer"), true)

  /**
   * Built on first use and then reused, so the user and session documents are inserted once per
   * suite instance; both `post` and `run` read it before doing anything else.
   */
  lazy val cookie: String = {
    // Forced first so the platform is up before `Elixir.get` looks up `CodexDB`.
    TestPlatform.started
    val codexDB = Elixir.get[CodexDB]
    (for {
      users    <- codexDB.getAdminCodexCollection("Users")
      // The stored user mirrors the `User` fields: enabled, no roles, and each privilege as a BSON
      // string.
      _        <- users.insertOneT(Document("_id" -> BsonString(user.id), "name" -> BsonString(user.name), "enabled" -> BsonBoolean(true),
                    "roles" -> BsonArray(), "privileges" -> BsonArray.fromIterable(user.privileges.toList.map(BsonString(_)))))
      sessions <- codexDB.getAdminCodexCollection("Sessions")
      // The session expires 3,600,000 ms (one hour) after now, and its `userId` links it to the
      // user above.
      _        <- sessions.insertOneT(Document("_id" -> BsonString("br-session"), "userId" -> BsonString(user.id),
                    "expires" -> BsonDateTime(System.currentTimeMillis + 3600000L)))
    } yield ()).runSyncUnsafe(30.seconds)
    "elx-session=" + Base64.getEncoder.encodeToString("""{"sessionId":"br-session"}""".getBytes("UTF-8"))
  }

  /**
   * The path is given without a leading slash because the URL template already adds one; the body
   * is sent as compact JSON together with the session cookie.
   */
  def post(path: String, body: Json): HttpResponse[String] =
    TestPlatform.client.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}/$path"))
      .header("Cookie", cookie).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.noSpaces)).build(),
      HttpResponse.BodyHandlers.ofString())

  /**
   * Reading `cookie` starts the platform and stores the user even when no HTTP call came first;
   * the single step runs in a chain named "br" over the given records, and the output is gathered
   * within 30 seconds.
   */
  def run(stepType: String, json: Json, records: Document*): List[Document] = {
    cookie
    Elixir.get[ChainRunner].runChain(user, "br", List(ChainStep(ChainStepType(stepType), json)), Observable.fromIterable(records))
      .toListL.runSyncUnsafe(30.seconds)
  }

  def s(v: String) = Json.fromString(v)

  /**
   * A rule path whose effect runs the named chain, with no target and no geometry midpoints.
   */
  def path(chain: String) = Json.obj("effect" -> Json.obj("chainName" -> s(chain)), "target" -> Json.Null,
    "geometry" -> Json.obj("midPoints" -> Json.arr()))

  test("a rule set is added, its rule designed and saved, and the RunRules step sends each record down the rule's yes or no path") {
    val added = post("business-rules/add", Json.obj("name" -> s("sizes")))
    assertEquals(added.statusCode, 200, added.body)
    // The new rule set's `_id` is read from the add reply; if it is missing, the test fails and
    // shows the body.
    val id = parse(added.body).toOption.flatMap(_.hcursor.downField("_id").as[String].toOption).getOrElse(fail(added.body))

    // the chains the rule's paths run: each sets "size"
    def sets(size: String) = EtlTestSupport.step("json.Record", Json.obj("merge" -> s("override"), "json" -> Json.obj("size" -> s(size))))
    // Two chains, "big" and "small", each with a `json.Record` step that overrides "size"; the
    // chain set is owned by the test user.
    val chains = EtlTestSupport.chainSet("br-chains-id", "br-chains", EtlTestSupport.chain("big", sets("big")), EtlTestSupport.chain("small", sets("small")))
      .mapObject(_.add("owner", s(user.id)))
    ETLCollections.chainsetsCltnT.flatMap(_.insertOneT(Document(chains.noSpaces))).runSyncUnsafe(10.seconds)

    // Rule r1 compares `amount` with "100" using `gt`: 150 takes the yes path to chain "big" and 5
    // takes the no path to chain "small".
    val rule = Json.obj("id" -> Json.obj("value" -> s("r1")), "label" -> s("Big?"), "description" -> Json.obj("value" -> s("")),
      "onEntry" -> Json.Null,
      "logic" -> Json.obj("logicType" -> s("leaf"), "path" -> s("amount"), "operation" -> s("gt"), "value" -> s("100")),
      "yesPath" -> path("big"), "noPath" -> path("small"),
      "geometry" -> Json.obj("x" -> Json.fromInt(0), "y" -> Json.fromInt(0), "width" -> Json.fromInt(120), "height" -> Json.fromInt(120)))
    // the chain set is chosen in the management module, the rules are drawn in the designer
    val chosen = post("business-rules/data", parse(added.body).getOrElse(Json.obj()).mapObject(_.add("chainsetName", s("br-chains"))))
    // The add reply is posted back with `chainsetName` added, which links the rule set to the
    // stored chains.
    assertEquals(chosen.statusCode, 200, chosen.body)
    // The design is saved with r1 as its start rule, so each record is first tested by r1.
    val saved = post("business-rules-designer/save", Json.obj("_id" -> s(id), "name" -> s("sizes"), "owner" -> s(user.id),
      "startRuleId" -> Json.obj("value" -> s("r1")), "rules" -> Json.arr(rule)))
    assertEquals(saved.statusCode, 200, saved.body)

    val chainNames = TestPlatform.client.send(HttpRequest.newBuilder(URI.create(
      s"http://127.0.0.1:${TestPlatform.httpPort}/business-rules-designer/chains/$id")).header("Cookie", cookie).GET().build(),
      HttpResponse.BodyHandlers.ofString()).body
    // The designer lists the chains of the chosen set by name, so both must appear.
    assert(chainNames.contains("big") && chainNames.contains("small"), chainNames)

    val out = run("business-rules.RunRules", Json.obj("rules" -> s(id)),
      Document("amount" -> BsonInt32(150)), Document("amount" -> BsonInt32(5)))
    // The output keeps the input order: 150 > 100 gives "big", and 5 gives "small".
    assertEquals(out.map(_.get[BsonString]("size").map(_.getValue)), List(Some("big"), Some("small")))
  }

  test("the Formula step writes the formula's value; a formula that does not parse marks each record with an error") {
    val out = run("business-rules.Formula", Json.obj("formula" -> s("price * qty + 1"), "result" -> s("total")),
      Document("price" -> BsonInt32(3), "qty" -> BsonInt32(4)))
    // Multiplication binds first: 3 * 4 + 1 = 13.
    assertEquals(out.flatMap(_.get[BsonValue]("total")).map(_.asNumber.longValue), List(13L))
    val bad = run("business-rules.Formula", Json.obj("formula" -> s("price * "), "result" -> s("total")), Document("price" -> BsonInt32(3)))
    // "price * " has no right operand, so each output record must carry "error" and no "total".
    assert(bad.forall(d => d.contains("error") && !d.contains("total")), bad)
  }

  test("the FormulaField step calculates the formula each record carries, comparing and joining values") {
    // Record one: a = 3 > 2 is true and b = "y" is not "x", so the result is true. Record two:
    // "n=" joined with 7 / 2 gives "n=3". Record three divides by zero.
    val out = run("business-rules.FormulaField", Json.obj("formulaField" -> s("f"), "result" -> s("r")),
      Document("f" -> "a > 2 AND NOT (b = \"x\")", "a" -> BsonInt32(3), "b" -> "y"),
      Document("f" -> "\"n=\" + a / 2", "a" -> BsonInt32(7)),
      Document("f" -> "a / 0", "a" -> BsonInt32(7)))
    // The values are compared through `toString` because the result types differ per record
    // (boolean, then string).
    assertEquals(out.take(2).flatMap(_.get[BsonValue]("r")).map(_.toString),
      List(BsonBoolean(true).toString, BsonString("n=3").toString))
    // Division by zero leaves the third record with an error and no result field.
    assert(out(2).contains("error") && !out(2).contains("r"), out(2))
  }
}
