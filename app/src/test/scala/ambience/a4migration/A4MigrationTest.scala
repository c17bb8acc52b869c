/*
 * Uses the A4 migration module over HTTP as a signed-in user holding mod-a4-migration: it uploads
 * an A4 XML export, confirms the staged upload by its id, and reads the resulting users and roles
 * straight from the admin collections. A last test calls UpdateJDBC directly on two repository
 * files.
 */
package ambience.a4migration

import java.net.http.{HttpRequest, HttpResponse}

import scala.concurrent.duration._

import ambience.SignedInPlatform
import ambience.api.Repository
import com.alvator.arch.{Elixir, Path}
import ambience.framework.AdminCollections
import com.alvator.codex.CodexFilter
import io.circe.generic.auto._
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonString}

/** The A4 migration module in the running program, used over HTTP by a user holding mod-a4-migration. */
class A4MigrationTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-a4-migration"))

  def post(path: String, contentType: String, body: Array[Byte]): HttpResponse[String] =
    platform.send(platform.request(s"/a4-migration/$path").header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body)))

  /**
   * Builds a one-part multipart body named file with file name export.xml; fileType sets the
   * part's content type, which the module checks.
   */
  def upload(xml: String, fileType: String = "text/xml"): HttpResponse[String] = {
    val boundary = "----a4-test-boundary"
    val body = s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"export.xml\"\r\nContent-Type: $fileType\r\n\r\n" +
      xml + s"\r\n--$boundary--\r\n"
    post("upload", s"multipart/form-data; boundary=$boundary", body.getBytes("UTF-8"))
  }

  /**
   * CDATA lets the JSON text carry quotes and braces without XML escaping.
   */
  def node(name: String, text: String) = s"""<node name="$name"><text><![CDATA[$text]]></text></node>"""

  /**
   * Two users, one group with empty text, and one membership linking the first user to that group.
   */
  val a4Export: String =
    "<export version=\"3\">" +
      node("/module/usergroupdb/user/alice", """{"name":"alice","enabled":true}""") +
      node("/module/usergroupdb/user/bob", """{"name":"bob","enabled":false}""") +
      node("/module/usergroupdb/group/staff", "") +
      node("/module/usergroupdb/membership", """[{"user":"alice","group":"staff"}]""") +
      "</export>"

  test("an A4 export is uploaded, its users and roles listed, and on confirmation added with their memberships") {
    val uploaded = upload(a4Export)
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    // Fails with the response body when the answer does not decode as UploadResults.
    val results = parse(uploaded.body).toOption.flatMap(_.as[UploadResults].toOption)
      .getOrElse(fail(uploaded.body))
    assertEquals(results.users, List(UserName("alice", false), UserName("bob", false)))
    assertEquals(results.roles, List(RoleDefinition(RoleName("staff", false), List("alice"))))

    // The confirmation body is the upload's uuid as plain text.
    val confirmed = post("confirm", "text/plain", results.uuid.getBytes("UTF-8"))
    assertEquals(confirmed.statusCode, 200, confirmed.body)
    val (users, roles) = (for {
      u <- AdminCollections.usersT.flatMap(_.findO(CodexFilter.In("name", Set(BsonString("alice"), BsonString("bob")))).toListL)
      r <- AdminCollections.rolesT.flatMap(_.findO(CodexFilter.Eq("name", BsonString("staff"))).toListL)
    } yield (u, r)).runSyncUnsafe(10.seconds)
    assertEquals(roles.size, 1)
    val alice = users.find(_.get[BsonString]("name").contains(BsonString("alice"))).getOrElse(fail(users.toString))
    // The member user ends up with exactly one role, from the membership.
    assertEquals(alice.get[BsonArray]("roles").map(_.getValues.size), Some(1))
    // The disabled flag of the second user is carried into Users.
    assertEquals(users.find(_.get[BsonString]("name").contains(BsonString("bob"))).flatMap(_.get[BsonBoolean]("enabled")),
      Some(BsonBoolean(false)))

    // an upload id that is not staged is refused
    assertEquals(post("confirm", "text/plain", "no-such-upload".getBytes("UTF-8")).statusCode, 400)
  }

  test("an upload that is not text/xml is refused") {
    assertEquals(upload(a4Export, "application/octet-stream").statusCode, 400)
  }

  test("a datasource without a jdbc element is skipped and the other paths still get the pool") {
    // The copy changes only the user value handed to the repository calls, giving it repository
    // privileges; the stored user is unchanged.
    val user = platform.user.copy(privileges = Set("mod-repository", "mod-repository-admin"))
    val repo = Elixir.get[Repository]
    repo.writeFileT(user, Path("/a4-nojdbc.ds"), """<datasource type="JDBC"/>""".getBytes("UTF-8")).runSyncUnsafe(10.seconds)
    repo.writeFileT(user, Path("/a4-jdbc.ds"), """<datasource type="JDBC"><jdbc connection-type="DIRECT"/></datasource>""".getBytes("UTF-8")).runSyncUnsafe(10.seconds)

    UpdateJDBC.updateJDBC(user, JDBCUpdate("pool1", List("/a4-nojdbc.ds", "/a4-jdbc.ds"))).runSyncUnsafe(10.seconds)

    val updated = new String(repo.readFileT(user, Path("/a4-jdbc.ds")).runSyncUnsafe(10.seconds), "UTF-8")
    // The file with a jdbc element gets the pool as a connection-pool attribute, even though the
    // other file in the list has none.
    assert(updated.contains("connection-pool=\"pool1\""), updated)
    // The file without a jdbc element is read back exactly as written.
    assertEquals(new String(repo.readFileT(user, Path("/a4-nojdbc.ds")).runSyncUnsafe(10.seconds), "UTF-8"), """<datasource type="JDBC"/>""")
  }
}
