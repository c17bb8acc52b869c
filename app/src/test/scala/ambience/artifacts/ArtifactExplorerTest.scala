/*
 * Checks the artifact explorer's list over HTTP. A chain set is inserted directly into the ETL
 * chain-set collection with an import that does not exist, and the JSON list is then searched by
 * name for the chain set's designer link and for the import's missing placeholder.
 */
package ambience.artifacts

import scala.concurrent.duration._

import ambience.SignedInPlatform
import ambience.etl.ETLCollections
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The artifact explorer in the running program, used over HTTP by a user holding mod-artifact-explorer. */
class ArtifactExplorerTest extends munit.FunSuite {
  /**
   * Signs in holding only mod-artifact-explorer.
   */
  val platform = new SignedInPlatform(Nil, List("mod-artifact-explorer"))
  import platform._

  test("the artifacts list holds the stored chain sets and a placeholder for an import that is not there") {
    cookie
    // The import "gone" names nothing that is stored. Blocks until the insert completes.
    ETLCollections.chainsetsCltnT.flatMap(_.insertOneT(Document("_id" -> BsonString("cs-artifact"),
      "name" -> BsonString("orders"), "imports" -> BsonArray(BsonString("gone"))))).runSyncUnsafe(10.seconds)
    val response = get("/artifact-explorer/artifacts")
    assertEquals(response.statusCode, 200, response.body)
    val artifacts = parse(response.body).toOption.flatMap(_.asArray).getOrElse(fail(response.body))
    // Finds the first artifact whose "name" equals the given name, or None.
    def byName(name: String) = artifacts.find(_.hcursor.downField("name").as[String].toOption.contains(name))
    // The stored chain set links to its designer page by its _id.
    assert(byName("orders").exists(_.noSpaces.contains("etl-designer/cs-artifact/index.html")), response.body)
    // The missing import appears under its own name with the "<Missing>" marker.
    assert(byName("gone").exists(_.noSpaces.contains("<Missing>")), response.body)
  }
}
