/*
 * Signs users in through the /sso/login form and follows the session into a module guarded by
 * withModUser. addUser writes each user twice: as an identity with an encrypted password, and an
 * optional Base32 TOTP secret, in the configured identity collection, and as a platform user with
 * the given privileges in the admin Users collection. users creates the five users once, on the
 * first sign-in. signIn posts the form with /test-module/private as its target, and cookie and get
 * carry the resulting session on to later requests. Each test uses its own user, because state
 * such as the lockout count stays in the shared database.
 */
package ambience.simplesso

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.URLEncoder

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.simplesso.identity.{IdentityConfig, IdentityDB, UserPassword}
import ambience.simplesso.twofa.{SecretHandler, TOTP, TOTPSecret}
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.codex.CodexFilter.Eq
import com.alvator.identity.UserManagement
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonInt32, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** Signing in through the running program: /sso/login, then a module guarded by withModUser. */
class SignInTest extends munit.FunSuite {
  /**
   * Allows 120 seconds per test, enough for platform start and for the lockout test's polling.
   */
  override val munitTimeout = 120.seconds

  val Password   = "correct-horse-9"
  /**
   * One secret for the whole suite: it is stored with one user's identity and also used to compute
   * the code that user signs in with.
   */
  val TotpSecret = TOTPSecret()

  /** An identity (Identities) and a platform user (admin Users) of the same name. */
  def addUser(name: String, enabled: Boolean = true, privileges: List[String] = Nil, totp: Option[TOTPSecret] = None): Unit = {
    val codexDB = Elixir.get[CodexDB]
    // encrypt is given the user's name as well as the shared password, and the result is stored in
    // the identity document.
    val doc = IdentityDB.insertableUserDoc(UserPassword(new BsonObjectId, name, enabled, UserManagement.encrypt(name, Password)))
    // The TOTP secret is added under SecretHandler.SecretField, in Base32, only when one is given.
    val identity = totp.fold(doc)(s => doc + (SecretHandler.SecretField -> BsonString(s.toBase32)))
    (for {
      // The identity collection's name is read from the elixir.identity.user-collection setting
      // rather than fixed.
      identities <- codexDB.getCodexCollection(Elixir.get[Config].getString("elixir.identity.user-collection"))
      _          <- identities.insertOneT(identity)
      users      <- codexDB.getAdminCodexCollection("Users")
      // The platform user is always stored enabled, so a refusal of a disabled user can only come
      // from the identity's enabled flag.
      _          <- users.insertOneT(Document("name" -> BsonString(name), "enabled" -> BsonBoolean(true),
                      "roles" -> BsonArray(), "privileges" -> BsonArray.fromIterable(privileges.map(BsonString(_)))))
    } yield ()).runSyncUnsafe(30.seconds)
  }

  /**
   * A lazy Unit, so the users are inserted once no matter how many sign-ins force it.
   */
  lazy val users: Unit = {
    TestPlatform.started
    addUser("alice", privileges = List("mod-test-module"))
    addUser("bob", enabled = false, privileges = List("mod-test-module"))
    addUser("carol", privileges = List("mod-test-module"), totp = Some(TotpSecret))
    addUser("dave", privileges = List("mod-test-module"))
    addUser("erin")
  }

  val client: HttpClient = HttpClient.newHttpClient()
  def url(path: String) = URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")

  def signIn(name: String, password: String, totp: String = ""): HttpResponse[String] = {
    users
    // Every form value is URL-encoded. When no code is given, totp is sent as an empty string.
    val form = Map("username" -> name, "password" -> password, "totp" -> totp, "target" -> "/test-module/private")
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    client.send(HttpRequest.newBuilder(url("/sso/login"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString())
  }

  /** The session cookie the sign-in set, as a Cookie header value. */
  def cookie(response: HttpResponse[String]): String =
    // Only the name=value part before the first ';' is kept, dropping attributes such as Max-Age,
    // because a Cookie header carries just that pair.
    response.headers.firstValue("Set-Cookie").get.takeWhile(_ != ';')

  def get(path: String, cookie: String): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(url(path)).header("Cookie", cookie).GET().build(), HttpResponse.BodyHandlers.ofString())

  test("a user signs in with name and password, reaches a module, and signs out") {
    val signedIn = signIn("alice", Password)
    // A successful sign-in answers 303 and redirects to the form's target.
    assertEquals(signedIn.statusCode, 303)
    assertEquals(signedIn.headers.firstValue("Location").get, "/test-module/private")
    val session = cookie(signedIn)
    assertEquals(get("/test-module/private", session).body, "alice")

    val signedOut = get("/sso/logout", session)
    assertEquals(signedOut.statusCode, 303)
    // Max-Age=0 clears the cookie in the browser. The check after it shows that the old value no
    // longer opens the module either, answering 307 instead of the user's name.
    assert(signedOut.headers.firstValue("Set-Cookie").get.contains("Max-Age=0"))
    assertEquals(get("/test-module/private", session).statusCode, 307)
  }

  test("a wrong password is refused, and enough of them lock the account") {
    // Exactly as many wrong passwords as the policy's lockout count are sent, and each is refused
    // with 401.
    val limit = IdentityConfig.passwordPolicy.retryAttemptLockoutCount
    (1 to limit).foreach(_ => assertEquals(signIn("dave", "wrong").statusCode, 401))
    // the failed sign-ins are counted in the background
    val identities = Elixir.get[CodexDB].getCodexCollection(Elixir.get[Config].getString("elixir.identity.user-collection"))
    // Each try waits 100 ms, then reads the user's identity and checks whether failedLogins has
    // reached the limit. A missing user or field counts as not yet reached.
    val counted = Task.sleep(100.millis) >> identities.flatMap(_.findO(Eq("name", BsonString("dave"))).firstOptionL)
      .map(_.flatMap(_.get[BsonInt32]("failedLogins")).exists(_.getValue >= limit))
    // restartUntil repeats the check until it yields true, and the 30 second timeout fails the
    // test if the count never arrives.
    assert(counted.restartUntil(done => done).timeout(30.seconds).runSyncUnsafe())
    // The correct password is now refused as well, which shows the account is locked and not just
    // the wrong passwords refused.
    assertEquals(signIn("dave", Password).statusCode, 401)
  }

  test("a disabled user is refused") {
    assertEquals(signIn("bob", Password).statusCode, 401)
  }

  test("a user with a TOTP secret needs the current code") {
    // Without a code the right password alone is refused. With the code TOTP.seq gives for the
    // same secret, the sign-in redirects.
    assertEquals(signIn("carol", Password).statusCode, 401)
    val code = TOTP.seq(TotpSecret)(3)
    assertEquals(signIn("carol", Password, code).statusCode, 303)
  }

  test("a signed-in user without the module's privilege is refused that module") {
    val signedIn = signIn("erin", Password)
    assertEquals(signedIn.statusCode, 303)
    // The sign-in itself succeeds, but the module answers 404 to a user without mod-test-module.
    assertEquals(get("/test-module/private", cookie(signedIn)).statusCode, 404)
  }
}
