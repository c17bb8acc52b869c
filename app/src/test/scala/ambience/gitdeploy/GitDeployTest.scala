/*
 * Exercises the git deploy module end to end against a bare repository in a temp folder, driven
 * over HTTP as a signed-in user and through the pull command. The lazy repository value builds the
 * remote once, with branch main holding Things/t1.json, and each test that needs it forces it
 * first. The Things collection in MongoDB is read and written directly to see what a pull loaded
 * and to give a push something new.
 */
package ambience.gitdeploy

import java.io.File
import java.nio.file.{Files, Path}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration._
import scala.sys.process.Process

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.collection.immutable.Document

/** Git deploy in the running program: a collection pulled from and pushed to a branch of a local bare repository. */
class GitDeployTest extends munit.FunSuite {
  override val munitTimeout = 120.seconds

  val dir: Path = Files.createTempDirectory("git-deploy-test")
  val remote: File = dir.resolve("remote.git").toFile

  /**
   * Runs git in the temp folder with a fixed committer name and email, so commits work without a
   * global git identity; !! throws on a non-zero exit and otherwise returns the output.
   */
  def git(args: String*): String = Process("git" +: "-c" +: "user.name=t" +: "-c" +: "user.email=t@127.0.0.1" +: args, dir.toFile).!!

  // the remote: branch main holding Things/t1.json
  lazy val repository: Unit = {
    git("init", "-q", "--bare", remote.getPath)
    git("clone", "-q", remote.getPath, "work")
    val things = dir.resolve("work/Things")
    Files.createDirectories(things)
    Files.writeString(things.resolve("t1.json"), """{"_id": "t1", "name": "first"}""")
    git("-C", "work", "add", ".")
    git("-C", "work", "commit", "-q", "-m", "first")
    git("-C", "work", "push", "-q", "origin", "HEAD:refs/heads/main")
  }

  /**
   * Names the bare repository local and configures Things as the first collection to deploy.
   */
  val platform = new SignedInPlatform(Nil, List("mod-git-deploy"), Map(
    "ambience.modules.git-deploy.repositories.local" -> remote.getPath,
    "ambience.modules.git-deploy.collections.0"      -> "Things"))
  import platform._

  lazy val things = new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("Things"))

  test("a collection is pulled from a branch of the repository and pushed back with a tag") {
    repository
    assertEquals(json(get("/git-deploy/repositories")), Json.arr(Json.fromString("local")))
    assertEquals(json(get("/git-deploy/branches-and-tags/local")).hcursor.get[List[String]]("branches"), Right(List("main")))

    val pulled = post("/git-deploy/pull", Json.obj("repository" -> Json.fromString("local"), "branch" -> Json.fromString("main"),
      "zoneId" -> Json.fromString("UTC")))
    assertEquals(pulled.statusCode, 200, pulled.body)
    // The pull loads each JSON file of the branch as one document, which here is exactly t1 as it
    // was written.
    assertEquals(things.findO(Document()).toListL.runSyncUnsafe(10.seconds).map(_.toJson()), List("""{"_id": "t1", "name": "first"}"""))

    things.insertOneT(Document("_id" -> "t2", "name" -> "second")).runSyncUnsafe(10.seconds)
    val pushed = post("/git-deploy/push", Json.obj("repository" -> Json.fromString("local"), "branch" -> Json.fromString("main"),
      "message" -> Json.fromString("two things"), "tag" -> Json.fromString("v1"), "zoneId" -> Json.fromString("UTC")))
    assertEquals(pushed.statusCode, 200, pushed.body)
    // The tag v1 lists both files, t1 from the pull and t2 inserted directly, so the push writes
    // one file per document.
    assertEquals(git("--git-dir", remote.getPath, "ls-tree", "-r", "--name-only", "v1").linesIterator.toList, List("Things/t1.json", "Things/t2.json"))
    assert(git("--git-dir", remote.getPath, "log", "-1", "--format=%s", "main").contains("two things"))
  }

  test("a push to an unknown repository answers its whole log and ends, though the run ends before the answer is read") {
    (1 to 5).foreach { _ =>
      // the answer's body is awaited here: the client's timeout ends only the wait for its head
      val pushed = Await.result(Future(post("/git-deploy/push", Json.obj("repository" -> Json.fromString("nowhere"),
        "branch" -> Json.fromString("main"), "zoneId" -> Json.fromString("UTC")))), 30.seconds)
      // Each answer must hold both the start of the log and the repository error, and this is
      // checked five times over.
      assert(pushed.body.contains("Started") && pushed.body.contains("Repository not found"), pushed.body)
    }
  }

  test("the git-pull command empties the collections and reloads them from the branch; an unknown repository is refused") {
    repository
    started
    // A document absent from the branch, which the pull must remove.
    things.insertOneT(Document("_id" -> "local-only")).runSyncUnsafe(10.seconds)
    assertEquals(GitPullCommandProcessor.main(Seq("local", "main")), 0)
    val files = git("--git-dir", remote.getPath, "ls-tree", "--name-only", "main", "Things/").linesIterator.toList
    assertEquals(things.findO(Document()).toListL.runSyncUnsafe(10.seconds).map(_[org.mongodb.scala.bson.BsonString]("_id").getValue),
      files.map(_.stripPrefix("Things/").stripSuffix(".json")))
    // An unknown repository makes the command return -1, where success returned 0.
    assertEquals(GitPullCommandProcessor.main(Seq("nowhere", "main")), -1)
  }
}
