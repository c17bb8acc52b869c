package ambience.etl.validation

import java.nio.file.Files

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import ambience.TestPlatform
import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.etl.EtlTestSupport._
import com.alvator.arch.Elixir
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.bson.BsonArray
import org.mongodb.scala._
import org.mongodb.scala.bson.{BsonBoolean, BsonNull}
import org.mongodb.scala.bson.collection.immutable.Document

/** Each validation step run by the program's ChainRunner on a good and a bad record. */
class ValidationTest extends munit.FunSuite {
  override val munitTimeout = Duration(120, "s")

  override def beforeAll(): Unit = {
    // a MongoDB pool "lookup" for the lookup steps, the program's own database server
    System.setProperty("elixir.data.mongodb.local.connectionString", s"mongodb://127.0.0.1:${TestPlatform.mongoPort}")
    System.setProperty("elixir.data.mongodb.local.database.lookup", "lookupdb")
    ready
    val client = MongoClient(s"mongodb://127.0.0.1:${TestPlatform.mongoPort}")
    val colours = client.getDatabase("lookupdb").getCollection("colours")
    Await.result(colours.insertMany(Seq(Document("name" -> "red"), Document("name" -> "blue"))).toFuture(), 10.seconds)
    client.close()
    ambience.etl.mongodb.ConnectionPool.prestartPools()
  }

  def run(stepType: String, settings: Json, input: Document): Document =
    Elixir.get[ChainRunner].runChain(user, stepType, List(ChainStep(ChainStepType(stepType), settings)), Observable(input))
      .toListL.runSyncUnsafe(30.seconds).head

  def issues(doc: Document): List[String] =
    doc.get[BsonArray]("validationIssues").toList.flatMap(_.getValues.asScala.map(_.asString.getValue))

  def js(s: String): Json = parse(s).toOption.get

  test("each validation step adds its issue for a bad value and none for a good one") {
    val schema = Files.createTempFile("schema", ".json")
    Files.writeString(schema, """{"type":"object","required":["id"],"properties":{"id":{"type":"integer"}}}""")
    val cases: List[(String, String, Document, Document)] = List(
      ("validation.AddValidationIssue", """{"field":"ok","message":"bad ${name}"}""", Document("ok" -> true), Document("ok" -> false, "name" -> "n")),
      ("validation.BooleanValue", """{"field":"b","state":"True"}""", Document("b" -> true), Document("b" -> false)),
      ("validation.DateRange", """{"field":"d","min":"2000-01-01","max":"2010-12-31","format":"dd/MM/yyyy"}""", Document("d" -> "05/03/2005"), Document("d" -> "05/03/2015")),
      ("validation.DateRange", """{"field":"d","min":"2000-01-01","max":"2010-12-31","format":"dd/MM/yyyy HH:mm"}""", Document("d" -> "05/03/2005 10:30"), Document("d" -> "05/03/2015 10:30")),
      ("validation.DoubleRange", """{"field":"x","min":"0","max":"1"}""", Document("x" -> 0.5), Document("x" -> 1.5)),
      ("validation.IntegerRange", """{"field":"i","min":1,"max":5}""", Document("i" -> 5), Document("i" -> 6)),
      ("validation.IntegerValues", """{"field":"i","values":["1","3"]}""", Document("i" -> 3), Document("i" -> 2)),
      ("validation.IsNumber", """{"field":"n"}""", Document("n" -> 1L), Document("n" -> "1")),
      ("validation.IsType", """{"field":"s","isType":"STRING"}""", Document("s" -> "a"), Document("s" -> 1)),
      ("validation.ISODateRange", """{"field":"d","min":"2000-01-01","max":"2010-12-31","format":"yyyy-MM-dd"}""", Document("d" -> "2000-01-01"), Document("d" -> "1999-12-31")),
      ("validation.ISODateRange", """{"field":"d","min":"2000-01-01","max":"2010-12-31","format":"dd/MM/yyyy HH:mm"}""", Document("d" -> "2000-01-01"), Document("d" -> "1999-12-31")),
      ("validation.JsonSchema", s"""{"schemaUrl":"${schema.toUri}"}""", Document("id" -> 1), Document("id" -> "one")),
      ("validation.MandatoryFields", """{"fields":["a","b"]}""", Document("a" -> 1, "b" -> ""), Document("a" -> BsonNull())),
      ("validation.MongoDBContainsValue", """{"field":"c","pool":"lookup","collection":"colours","cltnField":"name"}""", Document("c" -> "red"), Document("c" -> "green")),
      ("validation.MongoDBLookupValues", """{"field":"c","pool":"lookup","collection":"colours","cltnField":"name"}""", Document("c" -> "blue"), Document("c" -> "green")),
      ("validation.StringLengthRange", """{"field":"s","min":1,"max":3}""", Document("s" -> "abc"), Document("s" -> "")),
      ("validation.StringRegExp", """{"field":"s","regex":"[A-Z]\\d+"}""", Document("s" -> "A12"), Document("s" -> "A12x")),
      ("validation.StringValues", """{"field":"s","values":["x","y"]}""", Document("s" -> "y"), Document("s" -> "Y"))
    )
    cases.foreach { case (stepType, settings, good, bad) =>
      assertEquals(issues(run(stepType, js(settings), good)), Nil, stepType)
      assertEquals(issues(run(stepType, js(settings), bad)).size, 1, stepType)
    }
    assertEquals(issues(run("validation.AddValidationIssue", js(cases.head._2), cases.head._4)), List("bad n"))
    assertEquals(issues(run("validation.MandatoryFields", js("""{"fields":["b","a"]}"""), Document("a" -> BsonNull()))), List("Missing fields: a, b"))
    assertEquals(issues(run("validation.StringRegExp", js("""{"field":"s","regex":"\\d+"}"""), Document("t" -> 1))), List("Field s: Expected to match \\d+"))

    val valid = run("validation.IsValid", js("""{"field":"v"}"""), Document("validationIssues" -> BsonArray()))
    assertEquals(valid.get[BsonBoolean]("v"), Some(BsonBoolean(true)))
    val invalid = run("validation.IsValid", js("""{"field":"v"}"""), run("validation.IsNumber", js("""{"field":"n"}"""), Document()))
    assertEquals(invalid.get[BsonBoolean]("v"), Some(BsonBoolean(false)))
  }
}
