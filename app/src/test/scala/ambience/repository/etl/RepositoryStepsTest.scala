/*
 * Checks the repository chain steps end to end. beforeAll readies the shared platform, creates
 * /etl as an administrator and gives the ETL user write access to it. run then pushes documents
 * through a one-step chain and waits for its output. The test writes bytes with one step and reads
 * them back by path with another, so the write step is judged only by what it leaves in the
 * repository.
 */
package ambience.repository.etl

import scala.concurrent.duration._

import ambience.api.{ChainRunner, Repository}
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport
import ambience.repository.{AccessChecker, PanelExtras}
import ambience.repository.actions.ActionHelper
import com.alvator.arch.{Elixir, Path}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonBinary, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The repository steps in chains run by the program's ChainRunner, as the ETL user. */
class RepositoryStepsTest extends munit.FunSuite {
  import EtlTestSupport.user

  /**
   * A copy of the ETL user whose id is changed and whose only privilege is AdminPrivilege, so the
   * folder is created with administrator rights rather than the ETL user's.
   */
  val admin = user.copy(id = "steps-admin", privileges = Set(AccessChecker.AdminPrivilege))

  /**
   * The two tasks are joined with >>, so the ACL is set only once the folder exists. Both run
   * blocking, with a 10 second limit.
   */
  override def beforeAll(): Unit = {
    EtlTestSupport.ready
    val repository = Elixir.get[Repository]
    // a folder the ETL user may write to
    (repository.createFolderT(admin, Path("/etl")) >>
      ActionHelper.setACL(Path("/etl"), List(PanelExtras.Access(s"user-${user.id}", write = true)))).runSyncUnsafe(10.seconds)
  }

  /**
   * The step type string names both the chain and its single step. The input documents become an
   * Observable, and every output document is collected, with up to 60 seconds of waiting.
   */
  def run(stepType: String, json: Json)(input: Document*): List[Document] =
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), json)), Observable.fromIterable(input))
      .toListL.runSyncUnsafe(60.seconds)

  test("a record's bytes are written to the repository at its file field's path, and read back by path") {
    run("repository.FileFieldWriter", Json.obj("field" -> Json.fromString("file")))(
      Document("file" -> BsonString("/etl/out.txt"), "bytes" -> BsonBinary("hello".getBytes("UTF-8"))))

    // A single empty Document is the input. The assertions below expect exactly one output record,
    // carrying the file's bytes and its mime type.
    val read = run("repository.FileReader", Json.obj("file" -> Json.fromString("/etl/out.txt")))(Document())
    assertEquals(read.map(d => new String(d.get[BsonBinary]("bytes").get.getData, "UTF-8")), List("hello"))
    // The written record had no mimeType field, so the text/plain expected here does not come from
    // the input.
    assertEquals(read.map(_.get[BsonString]("mimeType").map(_.getValue)), List(Some("text/plain")))
  }
}
