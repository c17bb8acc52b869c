/*
 * Drives the datasets module over HTTP as one signed-in user. MongoDB datasets are defined over
 * seeded collections, then read back as schema, records, aggregates and CSV or XLSX exports, and
 * cached and ETL datasets are built from other sources. A user filter registered when the suite is
 * built narrows only stock-cache, and the cached-dataset test relies on it. Some tests call the
 * service or the chain runner directly with a hand-made user. The chain test reads the sales
 * dataset the first test defines, so it depends on the tests running in order.
 */
package ambience.datasets

import java.util.Base64

import scala.concurrent.duration._

import ambience.SignedInPlatform
import com.alvator.arch.Elixir
import com.alvator.mongodb.{MongoDB, RichMongoCollection}
import io.circe.Json
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonDocument, BsonInt32}
import org.mongodb.scala.bson.collection.immutable.Document

/** The datasets module in the running program, used over HTTP by a signed-in user. */
class DatasetsTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-datasets", "mod-etl", "mod-etl-designer"), userName = "ds-user")
  import platform._
  // the user filter the module looks up on its first read: stock-cache shows only the items in stock
  Elixir.registerInstance[FilterDatasetByUser](new FilterDatasetByUser {
    def getFilterName: String = "in-stock"
    // Returns the aggregation stages added to a read of the dataset. Every dataset other than
    // stock-cache gets none and is read unfiltered.
    def getFilter(user: ambience.module.UserDB.User)(ds: Dataset): Observable[BsonDocument] =
      if (ds.name != "stock-cache") Observable.empty
      else Observable(BsonDocument("$match" -> BsonDocument("count" -> BsonDocument("$gt" -> BsonInt32(0)))))
  })

  test("define a dataset over a collection, read its schema, records and an aggregate, export it as CSV") {
    val saved = mongoDataset("sales", "Sales", List(
      Document("region" -> "north", "amount" -> BsonInt32(5)),
      Document("region" -> "south", "amount" -> BsonInt32(7)),
      Document("region" -> "north", "amount" -> BsonInt32(3))))
    assertEquals(saved.statusCode, 200, saved.body)

    // At this point sales is the only dataset defined, so the name list holds just it.
    assertEquals(json(get("/datasets/list")), Json.arr(Json.fromString("sales")))
    val schema = get("/datasets/schema?dataset=sales")
    assert(schema.body.contains("region") && schema.body.contains("amount"), schema.body)

    val records = get("/datasets/records/sales")
    assertEquals(records.statusCode, 200, records.body)
    // All three inserted documents come back, since no filter applies to sales.
    assertEquals(json(records).asArray.map(_.size), Some(3), records.body)

    // The pipeline goes Base64-encoded as the request body. Grouping by region sums north to 5 + 3
    // = 8 and south to 7, sorted by _id.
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
    // The first CSV line is the header, and it carries the column labels rather than the field
    // names.
    assert(csv.body.linesIterator.next().contains("Region"), csv.body)
    assert(csv.body.contains("south") && csv.body.contains("7"), csv.body)
  }

  /** The export of a dataset's "region" column as XLSX. */
  def xlsxExport(dsId: String): String = Json.obj("dsId" -> Json.fromString(dsId),
    "mimeType" -> Json.fromString(com.alvator.arch.MimeTypes.XLSX.value),
    "columns" -> Json.arr(Json.obj("field" -> Json.fromString("region"), "label" -> Json.fromString("Region"))), "steps" -> Json.arr()).noSpaces

  // Brackets are not allowed in an Excel sheet name, yet the export must still give a readable
  // workbook. Row 0 holds the header, so the first record's region sits in row 1.
  test("a dataset whose name a sheet name can't hold, with brackets, exports as XLSX") {
    assertEquals(mongoDataset("Sales [EU]", "SalesEU", List(Document("region" -> "north"))).statusCode, 200)
    val r = postBytes("/datasets/export", xlsxExport("Sales [EU]"))
    assertEquals(r.statusCode, 200, new String(r.body))
    val sheet = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(r.body)).getSheetAt(0)
    assertEquals(sheet.getRow(1).getCell(0).getStringCellValue, "north")
  }

  // POI is pointed at a fresh temporary directory, which must be empty after exporting twenty
  // rows. The finally restores the default strategy so later exports don't write into this
  // directory.
  test("an XLSX export of more than ten rows leaves no temporary row files behind") {
    val dir = java.nio.file.Files.createTempDirectory("poi")
    org.apache.poi.util.TempFile.setTempFileCreationStrategy(new org.apache.poi.util.DefaultTempFileCreationStrategy(dir.toFile))
    try {
      assertEquals(mongoDataset("rows", "Rows", List.tabulate(20)(i => Document("region" -> s"r$i"))).statusCode, 200)
      val r = postBytes("/datasets/export", xlsxExport("rows"))
      assertEquals(r.statusCode, 200, new String(r.body))
      assertEquals(dir.toFile.list.toList, Nil)
    } finally org.apache.poi.util.TempFile.setTempFileCreationStrategy(new org.apache.poi.util.DefaultTempFileCreationStrategy())
  }

  // The stock source holds pen with count 4 and ink with count 0. build-cache copies those records
  // into stock-cache, and the registered filter's count > 0 match then keeps pen and drops ink.
  test("a cached dataset is built from another dataset's records") {
    assertEquals(mongoDataset("stock", "Stock", List(Document("item" -> "pen", "count" -> BsonInt32(4)),
      Document("item" -> "ink", "count" -> BsonInt32(0)))).statusCode, 200)
    val saved = post("/datasets/data", Json.obj(
      "name" -> Json.fromString("stock-cache"), "description" -> Json.fromString(""), "enabled" -> Json.True,
      "datasetType" -> Json.fromString("Cached"), "filters" -> Json.arr(), "aggregation" -> Json.fromString(""),
      "schema" -> Json.arr(), "access" -> Json.obj("roles" -> Json.arr())))
    assertEquals(saved.statusCode, 200, saved.body)
    // The path names the cached dataset first, then the dataset it is built from.
    val built = post("/datasets/build-cache/stock-cache/stock", "")
    assertEquals(built.statusCode, 200, built.body)
    val records = get("/datasets/records/stock-cache")
    assert(records.body.contains("pen"), records.body)
    // the user filter hides the item out of stock, read by GET or by POST
    for (read <- List(records, post("/datasets/records/stock-cache", "{}"))) {
      assertEquals(read.statusCode, 200, read.body)
      assert(read.body.contains("pen") && !read.body.contains("ink"), read.body)
    }
  }

  test("inferring a dataset's schema marks the fields that start with an underscore as not visible") {
    assertEquals(mongoDataset("notes", "Notes", List(Document("text" -> "hello"))).statusCode, 200)
    // The user is built by hand because the service is called directly rather than over HTTP.
    val user = ambience.module.UserDB.User("ds-etl", "ds-user", "ds@127.0.0.1", Set.empty, Set("mod-datasets"), true)
    val schema = Elixir.get[ambience.api.Datasets].inferSchema(user, ambience.api.Datasets.Name("notes")).runSyncUnsafe(30.seconds)
    val visible = schema.fields.map(f => f.name -> f.properties.visible).toMap
    // _id starts with an underscore, so its visible property is set to false. text leaves the
    // property unset, giving None.
    assertEquals(visible.get("_id"), Some(Some(false)), schema.toString)
    assertEquals(visible.get("text"), Some(None), schema.toString)
  }

  test("the collections offered include those of the data database, where imports land") {
    cookie
    new RichMongoCollection(Elixir.get[MongoDB].mongoClient.getDatabase("data").getCollection("Imported"))
      .insertOneT(Document("a" -> BsonInt32(1))).runSyncUnsafe(10.seconds)
    // Collections are grouped by database name, and the data database holds just the Imported
    // collection written above.
    assertEquals(json(get("/datasets/collections")).hcursor.get[List[String]]("data"), Right(List("Imported")))
  }

  test("the datasets ETL steps in a chain: Download the definition, then BumpETag") {
    cookie
    val user = ambience.module.UserDB.User("ds-etl", "ds-user", "ds@127.0.0.1", Set.empty, Set("mod-datasets"), true)
    val steps = List(
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("datasets.Download"), Json.obj("datasetRegex" -> Json.fromString("^sales$"))),
      ambience.api.ChainRunner.ChainStep(ambience.api.ChainRunner.ChainStepType("datasets.BumpETag"), Json.obj("dataset" -> Json.fromString("sales"))))
    // Download selects datasets whose name matches ^sales$ and emits one document carrying the
    // definition as bytes. BumpETag then renews the etag of sales, which the read below checks is
    // not empty.
    val out = Elixir.get[ambience.api.ChainRunner].runChain(user, "datasets", steps, monix.reactive.Observable(Document()))
      .toListL.runSyncUnsafe(30.seconds)
    assertEquals(out.size, 1, out.toString)
    val definition = new String(out.head.get[org.mongodb.scala.bson.BsonBinary]("bytes").get.getData, "UTF-8")
    assert(definition.contains("\"Sales\""), definition)
    assert(get("/datasets/etag-by-name?dataset=sales").body.nonEmpty)
  }

  // The uploaded chain set cities has one json.Record step that merges city Oslo into each record.
  // The ETL dataset names that chain set and its main chain, so reading its records runs the
  // chain.
  test("an ETL dataset gives the records of its chain") {
    cookie
    val step = Json.obj("stepType" -> Json.obj("id" -> Json.fromString("json.Record")), "name" -> Json.fromString("r"),
      "description" -> Json.fromString(""), "icon" -> Json.fromString(""), "color" -> Json.fromString(""),
      "json" -> Json.obj("merge" -> Json.fromString("override"), "json" -> Json.obj("city" -> Json.fromString("Oslo"))),
      "disabled" -> Json.False, "debug" -> Json.False)
    val cs = Json.obj("name" -> Json.fromString("cities"), "description" -> Json.fromString(""), "owner" -> Json.fromString(""),
      "access" -> Json.obj("roles" -> Json.arr()), "enabled" -> Json.True, "imports" -> Json.arr(), "workgroups" -> Json.arr(),
      "chains" -> Json.obj("main" -> Json.obj("name" -> Json.fromString("main"), "steps" -> Json.arr(step))))
    val uploaded = postForm("/etl/upload", Map("name" -> "cities", "overwrite" -> "true"), "cities.chainset.json" -> cs.noSpaces.getBytes("UTF-8"))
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
