/*
 * Exercises the data mixer end to end against the running program: two small MongoDB datasets are
 * stored and defined over HTTP, and one mixer model matching them is built lazily and shared by
 * both tests. The first test posts the model straight to the mix endpoint. The second saves the
 * model as a stored mixer and runs it through a chain step. Both reduce the output to the name
 * pair each record holds, so the matching must see past the swapped name order between people and
 * customers.
 */
package ambience.dataMixer

import scala.concurrent.duration._

import ambience.SignedInPlatform
import ambience.api.ChainRunner
import ambience.datablend.model.MixerModel
import ambience.datablend.model.MixerModelSupport._
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import io.circe.syntax._
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

/** The data mixers in the running program: a mixer defined, two datasets blended over HTTP and in a chain. */
class DataMixerTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-datasets", "mod-data-mixer", "mod-data-mixers", "mod-etl"))
  import platform._

  val people = List(("John Smith", "Oslo", "555 1234"), ("Mary Jones", "Bergen", "555 9876"))
  val customers = List(("Jones Mary", "Bergen", "555 9876"), ("Smith John", "Oslo", "555 1234"), ("Peter Pan", "London", "555 0000"))

  /**
   * Writes the rows into a collection of the temp database and asks the server to infer that
   * collection's schema. It then defines a MongoDB dataset of the same name over the collection,
   * using the inferred "fields" when present and otherwise the whole reply.
   */
  def dataset(name: String, rows: List[(String, String, String)]): Unit = {
    val temp = Elixir.get[MongoDB].temp
    new RichMongoCollection(temp.getCollection(name)).insertManyT(rows.map { case (n, c, p) =>
      Document("name" -> n, "city" -> c, "phone" -> p) }).runSyncUnsafe(10.seconds)
    val infer = json(post(s"/datasets/infer-schema/${temp.name}/$name", Json.arr()))
    assertEquals(post("/datasets/data", Json.obj(
      "name" -> Json.fromString(name), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("MongoDB"), "database" -> Json.fromString(temp.name),
      "collection" -> Json.fromString(name), "filters" -> Json.arr(), "aggregation" -> Json.fromString(""),
      "schema" -> infer.hcursor.downField("fields").focus.getOrElse(infer),
      "access" -> Json.obj("roles" -> Json.arr()))).statusCode, 200)
  }

  /**
   * Lazy, so the sign-in and the two dataset definitions happen once, on first use, whichever test
   * runs first.
   */
  lazy val model: MixerModel = {
    cookie
    dataset("people", people)
    dataset("customers", customers)
    // in the order of the datasets' schemas, so the chain's records line up with the target's columns
    val cols = ChosenCols("city", "name", "phone")
    MixerModel("match", DataSource(DatasetMeta("people", Nil, cols)), DataSource(DatasetMeta("customers", Nil, cols)),
      MixerObject(sample = 100))
  }

  /**
   * Index 1 of each side's values is the second chosen column, name. A record lacking either side
   * throws on get.
   */
  def pairs(records: Iterable[Json]): Set[(String, String)] = records.map { r =>
    (r.hcursor.downField("source").downField("values").downN(1).as[String].toOption.get,
     r.hcursor.downField("target").downField("values").downN(1).as[String].toOption.get)
  }.toSet

  test("each source record of the mix is paired with its best target record") {
    val reply = json(post("/data-mixer/mix", Json.obj("model" -> model.asJson, "start" -> Json.fromInt(0), "numToPull" -> Json.fromInt(10))))
    // Peter Pan has no counterpart among the people, so only the two swapped-name pairs come back.
    assertEquals(pairs(reply.hcursor.downField("records").focus.get.asArray.get),
      Set("John Smith" -> "Smith John", "Mary Jones" -> "Jones Mary"))
  }

  test("a mixer is added and listed; the mix.BlendWith step blends the chain's records with it") {
    val added = json(post("/data-mixers/add", Json.obj("name" -> Json.fromString("match"), "copyFrom" -> Json.fromString(""))))
    assertEquals(json(get("/data-mixers/data")).asArray.get.flatMap(_.hcursor.get[String]("name").toOption).toList, List("match"))
    // Writes the model into the stored mixer's data field, found by the _id the add returned, so
    // the step below blends against these two datasets.
    Elixir.get[com.alvator.codex.CodexDB].getCodexCollection("DataMixer").flatMap(_.updateOneT(
      com.alvator.codex.CodexFilter.Eq("_id", org.mongodb.scala.bson.BsonString(added.hcursor.get[String]("_id").toOption.get)),
      com.alvator.codex.CodexUpdate.Set("data", org.mongodb.scala.bson.BsonDocument(model.asJson.noSpaces)))).runSyncUnsafe(10.seconds)
    val step = ChainRunner.ChainStep(ChainRunner.ChainStepType("mix.BlendWith"), Json.obj("mix" -> Json.fromString("match"), "certainty" -> Json.fromInt(50)))
    val in = Observable(Document("city" -> "Bergen", "name" -> "Mary Jones", "phone" -> "555 9876"))
    // With certainty 50, the one Bergen record must still find its swapped-name customer.
    val out = Elixir.get[ChainRunner].runChain(user, "mix", List(step), in).toListL.runSyncUnsafe(30.seconds)
    assertEquals(pairs(out.map(d => io.circe.parser.parse(d.toJson()).toOption.get)), Set("Mary Jones" -> "Jones Mary"))
  }
}
