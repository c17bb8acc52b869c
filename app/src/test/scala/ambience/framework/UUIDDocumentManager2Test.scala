/*
 * Saves, reads, deletes and undeletes one document through a document manager on a test MongoDB
 * collection, checking who may see and delete it. Access follows the saver and the document's
 * access.roles field: the owner and a user holding a listed role read it, while another user can
 * neither read nor delete it.
 */
package ambience.framework

import ambience.TestPlatform
import ambience.module.UserDB.{Role, User}
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.execution.Scheduler
import monix.execution.Scheduler.Implicits.global

import scala.concurrent.ExecutionContext

class UUIDDocumentManager2Test extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  object Layouts extends UUIDDocumentManager2 {
    implicit val exeCxt: ExecutionContext = Scheduler.global
    /**
     * Lazy, so the platform is started and the database reached only on first use.
     */
    lazy val cltn: RichMongoCollection = {
      TestPlatform.started
      new RichMongoCollection(Elixir.get[MongoDB].database.getCollection("DocManagerTest"))
    }
    val uniqueKey = "name"
    val extension = ".test.json"
    def get(user: User): Task[Json] = Task.now(Json.arr())
  }

  val sales = Role("r-sales", "sales", enabled = true)
  val ann   = User("u-ann", "ann", "", Set.empty, Set.empty, enabled = true)
  val carl  = User("u-carl", "carl", "", Set(sales), Set.empty, enabled = true)
  val bob   = User("u-bob", "bob", "", Set.empty, Set.empty, enabled = true)

  def run[A](t: Task[A]): A = t.runSyncUnsafe()

  test("a saved document is seen by its owner and its roles; deleting hides it until undeleted") {
    val doc = parse("""{"name":"q1","access":{"roles":["r-sales"]}}""").toOption.get
    // save returns the stored document, and its _id, assigned by the manager because the input had
    // none, is used by every later call.
    val id = run(Layouts.save(ann, doc)).toOption.get.hcursor.get[String]("_id").toOption.get

    assert(run(Layouts.get(ann, id)).isDefined)
    assert(run(Layouts.get(carl, id)).isDefined)
    assertEquals(run(Layouts.get(bob, id)), None)

    assert(run(Layouts.delete(bob, id)).isInstanceOf[LogMessage.Error])
    assertEquals(run(Layouts.delete(ann, id)), LogMessage.None)
    // After delete even the owner no longer reads it, yet an undelete by the owner makes it
    // readable again to the role holder.
    assertEquals(run(Layouts.get(ann, id)), None)
    assertEquals(run(Layouts.undelete(ann, id)), LogMessage.None)
    assert(run(Layouts.get(carl, id)).isDefined)
  }
}
