package ambience.datasets

import java.net.{Socket, URI, URLEncoder}
import java.net.http.{HttpRequest, HttpResponse}
import java.util.Base64

import scala.concurrent.duration._
import scala.util.Try

import ambience.{Main, TestPlatform}
import ambience.simplesso.identity.{IdentityDB, UserPassword}
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import com.alvator.gravity.netty4.NettyServer
import com.alvator.identity.UserManagement
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import com.typesafe.config.Config
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonInt32, BsonObjectId, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** The datasets module in the running program, used over HTTP by a signed-in user. */
class DatasetsTest extends munit.FunSuite {
  val Password = "correct-horse-9"

  lazy val started: Unit = {
    TestPlatform.mongoServer
    TestPlatform.greenMail
    TestPlatform.properties.foreach { case (k, v) => System.setProperty(k, v) }
    val handler = Main.start()
    val t = new Thread(() => NettyServer.run(handler), "netty")
    t.setDaemon(true)
    t.start()
    val deadline = System.currentTimeMillis + 30000
    while (!Try(new Socket("127.0.0.1", TestPlatform.httpPort).close()).isSuccess && System.currentTimeMillis < deadline)
      Thread.sleep(100)
  }

  lazy val cookie: String = {
    started
    val name = "ds-user"
    val codexDB = Elixir.get[CodexDB]
    (for {
      identities <- codexDB.getCodexCollection(Elixir.get[Config].getString("elixir.identity.user-collection"))
      _          <- identities.insertOneT(IdentityDB.insertableUserDoc(
                      UserPassword(new BsonObjectId, name, true, UserManagement.encrypt(name, Password))))
      users      <- codexDB.getAdminCodexCollection("Users")
      _          <- users.insertOneT(Document("name" -> BsonString(name), "enabled" -> BsonBoolean(true), "roles" -> BsonArray(),
                      "privileges" -> BsonArray.fromIterable(List("mod-datasets", "mod-etl", "mod-etl-designer").map(BsonString(_)))))
    } yield ()).runSyncUnsafe(30.seconds)
    val form = Map("username" -> name, "password" -> Password, "totp" -> "", "target" -> "/datasets/index.html")
      .map { case (k, v) => k + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&")
    val signedIn = send(request("/sso/login", signedIn = false)
      .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)))
    assert(signedIn.statusCode == 303, s"sign-in: ${signedIn.statusCode} ${signedIn.body}")
    signedIn.headers.firstValue("Set-Cookie").get.takeWhile(_ != ';')
  }

  def request(path: String, signedIn: Boolean = true): HttpRequest.Builder = {
    started
    val b = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${TestPlatform.httpPort}$path")).timeout(java.time.Duration.ofSeconds(60))
    if (signedIn) b.header("Cookie", cookie) else b
  }

  def send(b: HttpRequest.Builder): HttpResponse[String] = TestPlatform.client.send(b.build(), HttpResponse.BodyHandlers.ofString())
  def get(path: String): HttpResponse[String] = send(request(path).GET())
  def post(path: String, body: String): HttpResponse[String] =
    send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)))
  def json(r: HttpResponse[String]): Json = parse(r.body).fold(e => fail(s"Not JSON (${r.statusCode}): ${r.body}"), identity)

  test("define a dataset over a collection, read its schema, records and an aggregate, export it as CSV") {
    started
    val temp = Elixir.get[MongoDB].temp
    new RichMongoCollection(temp.getCollection("Sales")).insertManyT(List(
      Document("region" -> "north", "amount" -> BsonInt32(5)),
      Document("region" -> "south", "amount" -> BsonInt32(7)),
      Document("region" -> "north", "amount" -> BsonInt32(3)))).runSyncUnsafe(10.seconds)

    val infer = post(s"/datasets/infer-schema/${temp.name}/Sales", "[]")
    val saved = post("/datasets/data", Json.obj(
      "name" -> Json.fromString("sales"), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("MongoDB"), "database" -> Json.fromString(temp.name),
      "collection" -> Json.fromString("Sales"), "filters" -> Json.arr(), "aggregation" -> Json.fromString(""),
      "schema" -> json(infer).hcursor.downField("fields").focus.getOrElse(json(infer)),
      "access" -> Json.obj("roles" -> Json.arr())).noSpaces)
    assertEquals(saved.statusCode, 200, saved.body)

    assertEquals(json(get("/datasets/list")), Json.arr(Json.fromString("sales")))
    val schema = get("/datasets/schema?dataset=sales")
    assert(schema.body.contains("region") && schema.body.contains("amount"), schema.body)

    val records = get("/datasets/records/sales")
    assertEquals(records.statusCode, 200, records.body)
    assertEquals(json(records).asArray.map(_.size), Some(3), records.body)

    val steps = """[{"$group":{"_id":"$region","total":{"$sum":"$amount"}}},{"$sort":{"_id":1}}]"""
    val agg = post("/datasets/aggregate/sales", Base64.getEncoder.encodeToString(steps.getBytes("UTF-8")))
    assertEquals(agg.statusCode, 200, agg.body)
    assert(agg.body.contains("north") && agg.body.contains("8"), agg.body)

    // the export names the dataset by its name
    val csv = post("/datasets/export", Json.obj("dsId" -> Json.fromString("sales"), "mimeType" -> Json.fromString("text/csv"),
      "columns" -> Json.arr(Json.obj("field" -> Json.fromString("region"), "label" -> Json.fromString("Region")),
        Json.obj("field" -> Json.fromString("amount"), "label" -> Json.fromString("Amount"))),
      "steps" -> Json.arr()).noSpaces)
    assertEquals(csv.statusCode, 200, csv.body)
    assert(csv.body.linesIterator.next().contains("Region"), csv.body)
    assert(csv.body.contains("south") && csv.body.contains("7"), csv.body)
  }

  test("the datasets ETL steps in a chain: Download the definition, then BumpETag") {
    cookie
    val user = ambience.module.UserDB.User("ds-etl", "ds-user", "ds@127.0.0.1", Set.empty, Set("mod-datasets"), true)
    val steps = List(
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("datasets.Download"), Json.obj("datasetRegex" -> Json.fromString("^sales$"))),
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("datasets.BumpETag"), Json.obj("dataset" -> Json.fromString("sales"))))
    val out = Elixir.get[ambience.api.ChainRunner].runChain(user, "datasets", steps, monix.reactive.Observable(Document()))
      .toListL.runSyncUnsafe(30.seconds)
    assertEquals(out.size, 1, out.toString)
    val definition = new String(out.head.get[org.mongodb.scala.bson.BsonBinary]("bytes").get.getData, "UTF-8")
    assert(definition.contains("\"Sales\""), definition)
    assert(get("/datasets/etag-by-name?dataset=sales").body.nonEmpty)
  }

  test("an ETL dataset gives the records of its chain") {
    cookie
    val step = Json.obj("stepType" -> Json.obj("id" -> Json.fromString("json.Record")), "name" -> Json.fromString("r"),
      "description" -> Json.fromString(""), "icon" -> Json.fromString(""), "color" -> Json.fromString(""),
      "json" -> Json.obj("merge" -> Json.fromString("override"), "json" -> Json.obj("city" -> Json.fromString("Oslo"))),
      "disabled" -> Json.False, "debug" -> Json.False)
    val cs = Json.obj("name" -> Json.fromString("cities"), "description" -> Json.fromString(""), "owner" -> Json.fromString(""),
      "access" -> Json.obj("roles" -> Json.arr()), "enabled" -> Json.True, "imports" -> Json.arr(), "workgroups" -> Json.arr(),
      "chains" -> Json.obj("main" -> Json.obj("name" -> Json.fromString("main"), "steps" -> Json.arr(step))))
    val boundary = "----ds-test-boundary"
    val body = (s"--$boundary\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\ncities\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"overwrite\"\r\n\r\ntrue\r\n" +
      s"--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"cities.chainset.json\"\r\nContent-Type: application/octet-stream\r\n\r\n" +
      cs.noSpaces + s"\r\n--$boundary--\r\n").getBytes("UTF-8")
    val uploaded = send(request("/etl/upload").header("Content-Type", s"multipart/form-data; boundary=$boundary")
      .POST(HttpRequest.BodyPublishers.ofByteArray(body)))
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    val saved = post("/datasets/data", Json.obj(
      "name" -> Json.fromString("cities"), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("ETL"), "chainset" -> Json.fromString("cities"), "chain" -> Json.fromString("main"),
      "filters" -> Json.arr(), "aggregation" -> Json.fromString(""), "schema" -> Json.arr(),
      "access" -> Json.obj("roles" -> Json.arr())).noSpaces)
    assertEquals(saved.statusCode, 200, saved.body)
    val records = get("/datasets/records/cities")
    assertEquals(records.statusCode, 200, records.body)
    assert(records.body.contains("Oslo"), records.body)
  }
}
