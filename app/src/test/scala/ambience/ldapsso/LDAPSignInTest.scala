/*
 * Starts an in-memory LDAP directory on a free loopback port. The directory holds one user and one
 * group that lists him. The tests check password sign-in and group lookup through LDAPCoreUserDB,
 * then sign-in through FederatedUserDB over an ordered list with an LDAP choice first and an
 * identity-database choice second. The directory and its settings are lazy, so the server starts
 * only when a test first reads ldapConfig. Reading ldapConfig first forces the shared test
 * platform to start, so that Elixir can supply the ambience.ldap-sso defaults it falls back on.
 */
package ambience.ldapsso

import java.net.ServerSocket

import scala.concurrent.duration._

import ambience.TestPlatform
import ambience.fedsso.{FederatedConfig, FederatedUserDB}
import ambience.simplesso.identity.{IdentityDB, UserPassword}
import ambience.simplesso.server.ServerModel.{Password, Totp, Username}
import com.alvator.arch.{Elixir, SystemConfig}
import com.alvator.codex.CodexDB
import com.alvator.identity.UserManagement
import com.typesafe.config.{Config, ConfigFactory}
import com.unboundid.ldap.listener.{InMemoryDirectoryServer, InMemoryDirectoryServerConfig, InMemoryListenerConfig}
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.BsonObjectId

/** Sign-in against an LDAP directory (UnboundID, in memory on loopback), alone and federated. */
class LDAPSignInTest extends munit.FunSuite {
  /**
   * The timeout has to cover the first test, which also starts the platform and the directory, on
   * top of its own calls that each wait up to 30 seconds.
   */
  override val munitTimeout = 120.seconds

  lazy val directory: InMemoryDirectoryServer = {
    // Binding port 0 lets the OS pick a free port. The port is read and the socket released at
    // once, so the directory can listen on it.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val cfg  = new InMemoryDirectoryServerConfig("dc=directory,dc=example")
    // These extra bind credentials are the same user and password that the bind block in
    // ldapConfig names.
    cfg.addAdditionalBindCredentials("cn=Directory Manager", "manager-pw")
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress, port, null))
    val server = new InMemoryDirectoryServer(cfg)
    // Entries are added parent first: the base, then the users and groups units, then their
    // children. The in-memory server refuses an entry whose parent does not exist yet.
    server.add("dn: dc=directory,dc=example", "objectClass: top", "objectClass: domain", "dc: directory")
    server.add("dn: ou=users,dc=directory,dc=example", "objectClass: organizationalUnit", "ou: users")
    server.add("dn: uid=john,ou=users,dc=directory,dc=example", "objectClass: inetOrgPerson", "uid: john",
      "cn: John", "sn: Doe", "mail: john@example.com", "userPassword: john-pw")
    server.add("dn: ou=groups,dc=directory,dc=example", "objectClass: organizationalUnit", "ou: groups")
    // The group names the user's full DN as its member, which is what lets
    // groups(Username("john")) yield List("staff") in the first test.
    server.add("dn: cn=staff,ou=groups,dc=directory,dc=example", "objectClass: groupOfNames", "cn: staff",
      "member: uid=john,ou=users,dc=directory,dc=example")
    // Listening starts only after seeding, so a client never sees a half-filled directory.
    server.startListening()
    server
  }

  /** The ambience.ldap-sso settings for the directory. */
  lazy val ldapConfig: Config = {
    // The inline settings override the ambience.ldap-sso defaults only for type, port, bind and
    // groups.enabled; every other key comes from the fallback.
    TestPlatform.started
    ConfigFactory.parseString(s"""
      type = ldap
      port = ${directory.getListenPort}
      bind { user = "cn=Directory Manager", password = "manager-pw" }
      groups.enabled = true
    """).withFallback(Elixir.get[Config].getConfig("ambience.ldap-sso"))
  }

  test("a user signs in through LDAP, and GroupLookup lists the user's groups") {
    val db = new LDAPCoreUserDB(ldapConfig)
    val record = db.matches(Username("john"), Password("john-pw"), Totp("")).runSyncUnsafe(30.seconds)
    assertEquals(record.map(_.email.value), Some("john@example.com"))
    // A wrong password gives None rather than a failed task.
    assertEquals(db.matches(Username("john"), Password("wrong"), Totp("")).runSyncUnsafe(30.seconds), None)
    assertEquals(db.groups(Username("john")), List("staff"))
  }

  test("federated sign-in tries the user databases in the configured order") {
    val name = "fed-ann"
    // This user exists only in the identity database, with the password stored as
    // UserManagement.encrypt of name and password, so only the identity choice can sign them in.
    val identity = IdentityDB.insertableUserDoc(UserPassword(new BsonObjectId, name, true, UserManagement.encrypt(name, "ann-pw")))
    Elixir.get[CodexDB].getCodexCollection(Elixir.get[Config].getString("elixir.identity.user-collection"))
      .flatMap(_.insertOneT(identity)).runSyncUnsafe(30.seconds)

    // flatten drops any choice that buildChoice does not produce, and keeps the LDAP choice ahead
    // of the identity choice.
    val order = List(FederatedConfig.buildChoice(ldapConfig), FederatedConfig.buildChoice(ConfigFactory.parseString("type = identity"))).flatten
    val federated = new FederatedUserDB(Elixir.get[SystemConfig])
    def signIn(user: String, password: String) =
      federated.matchList(Username(user), Password(password), Totp(""), order).runSyncUnsafe(30.seconds).map(_.username.value)

    // The LDAP user is matched by the first choice; the identity-only user falls through to the
    // second; the identity user with the LDAP user's password matches neither, giving None.
    assertEquals(signIn("john", "john-pw"), Some("john"))
    assertEquals(signIn(name, "ann-pw"), Some(name))
    assertEquals(signIn(name, "john-pw"), None)
  }
}
