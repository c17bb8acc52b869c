/*
 * Drives the file, XML, binary store, JDBC, join and GIS steps end to end through the running
 * program, one test per family. `beforeAll` starts the program with settings that make a temporary
 * folder readable, its subfolder `w` writable, add a memory-backed binary store location and
 * define an H2 pool named "h2". Most tests then call `run` with step-type and config pairs and
 * input documents, and assert on the documents that come out. The join test instead builds a chain
 * set and runs it through `ChainRunner`. The tests share the temporary folder and the in-memory H2
 * database, so files and rows made by one test stay there for the rest of the class run.
 */
package ambience.etl

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager

import scala.concurrent.duration._

import ambience.api.ChainRunner
import ambience.etl.jdbc.ConnectionPool
import com.alvator.arch.Elixir
import com.alvator.codex.CodexDB
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import io.circe.Json
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonInt32, BsonInt64, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import EtlTestSupport._
import IOTestSupport._

/** The file, xml, binary store and jdbc steps, and their categories in the designer. */
class LocalIOTest extends munit.FunSuite {
  /**
   * Tests wait on chain runs and poll for the H2 pool for up to 30 seconds, so each test gets 180
   * seconds rather than munit's default of 30.
   */
  override val munitTimeout = scala.concurrent.duration.Duration(180, "s")

  /**
   * The canonical form has no symlinks or relative parts, so paths built from it match their
   * resolved forms when they are compared with the configured folders.
   */
  val dir: File      = Files.createTempDirectory("io-test").toFile.getCanonicalFile
  /**
   * The writable folder lies inside the readable one, so files written there can be read back and
   * listed. A file in `dir` itself can be read but not written.
   */
  val writable: File = new File(dir, "w")
  /**
   * `DB_CLOSE_DELAY=-1` keeps the in-memory H2 database alive while no connection is open, so a
   * table created over a connection that is closed at once is still there for the pool.
   */
  val H2Url          = "jdbc:h2:mem:io-test;DB_CLOSE_DELAY=-1"

  /**
   * Maps a folder index to its path (`.0` is the first), names the class behind the "mem" store
   * location, and gives the "h2" pool its URL and credentials.
   */
  override def beforeAll(): Unit = {
    start(Map(
      "elixir.data.file.readable.0" -> dir.getPath,
      "elixir.data.file.writable.0" -> writable.getPath,
      "ambience.binary-store.locations.mem.class" -> "ambience.etl.MemoryLocation",
      "elixir.data.jdbc.connection-pool.definition.h2.jdbcUrl"  -> H2Url,
      "elixir.data.jdbc.connection-pool.definition.h2.username" -> "sa",
      "elixir.data.jdbc.connection-pool.definition.h2.password" -> ""))
    registerBinaryStore()
  }

  /**
   * Encodes as UTF-8, matching the UTF-8 decoding in `text`.
   */
  def bytes(s: String): BsonBinary = BsonBinary(s.getBytes("UTF-8"))
  /**
   * Returns "" for an absent or non-binary field instead of failing, so a missing value shows up
   * as an assertion mismatch.
   */
  def text(doc: Document, field: String = "bytes"): String =
    doc.get[BsonBinary](field).map(b => new String(b.getData, "UTF-8")).getOrElse("")
  def string(doc: Document, field: String): String = doc.get[BsonString](field).map(_.getValue).getOrElse("")

  test("the designer lists the categories of the input/output steps") {
    // `values.get` throws if "categories" is absent or not an array, and any entry without a
    // string `categoryId` is dropped.
    val ids = json(get("/etl-designer/categories")).hcursor.downField("categories").values.get
      .flatMap(_.hcursor.get[String]("categoryId").toOption).toSet
    val expected = Set("binarystore", "bson", "csv", "data", "docx", "external", "file", "gis", "jdbc", "join", "mail",
      "rest", "security", "src", "xml").map("Category." + _)
    // Only checks that every expected id is present; the designer may list extra categories.
    assertEquals(expected -- ids, Set.empty[String])
  }

  test("files are written, read, listed, zipped and unzipped; nothing is written outside the writable folders") {
    val a = new File(writable, "a.txt")
    // Both records are appended to the one file, and a single summary record comes out: count 2,
    // and length 11, which is the 5 bytes of "hello" plus the 6 bytes of " world".
    val written = run("file.FileWriter" -> obj("filepath" -> str(a.getPath)))(Document("bytes" -> bytes("hello")),
      Document("bytes" -> bytes(" world")))
    assertEquals(written.map(d => (d.get[BsonInt64]("count").map(_.getValue), d.get[BsonInt64]("length").map(_.getValue))),
      List((Some(2L), Some(11L))))

    // The input record only triggers the read. The output carries the file's bytes, its name and a
    // MIME type of text/plain, which the test expects for a `.txt` file.
    val read = run("file.FileReader" -> obj("file" -> str(a.getPath)))(Document("n" -> 1)).head
    assertEquals((text(read), string(read, "filename"), string(read, "mimeType")), ("hello world", "a.txt", "text/plain"))

    val zip = new File(writable, "a.zip")
    val unzipped = new File(writable, "u")
    // The zipper reads the source path from `from` and writes the archive at the path in `to`. The
    // unzipper then reads that same `to` path and extracts into the folder named in `out`.
    run("file.FileZipper" -> obj("fromField" -> str("from"), "toField" -> str("to"), "overwrite" -> Json.False),
        "file.FileUnzipper" -> obj("fromField" -> str("to"), "toField" -> str("out")))(
      Document("from" -> a.getPath, "to" -> zip.getPath, "out" -> unzipped.getPath))
    assertEquals(new String(Files.readAllBytes(new File(unzipped, "a.txt").toPath), "UTF-8"), "hello world")

    // The set of names holds only a.txt and a.zip. The folder `u` is not among them, and as a set
    // it could not show a second a.txt.
    val listed = run("file.DirectoryReader" -> obj("dirField" -> str("dir")))(Document("dir" -> writable.getPath))
    assertEquals(listed.map(string(_, "fileName")).toSet, Set("a.txt", "a.zip"))

    // `b.txt` sits in the readable folder but outside the writable one.
    val outside = new File(dir, "b.txt")
    val refused = run("file.FileWriter" -> obj("filepath" -> str(outside.getPath)))(Document("bytes" -> bytes("x")))
    // A refused write becomes an `_error` field on the record rather than a failure, and no file
    // is created.
    assert(string(refused.head, "_error").contains("disallowed"), refused)
    assert(!outside.exists)
    // a file outside the readable folders is not read: the record passes without bytes
    assertEquals(run("file.FileReader" -> obj("file" -> str("/etc/hostname")))(Document("n" -> 1)), List(Document("n" -> 1)))
  }

  test("xml is read into records and transformed by XSLT") {
    // Two `person` elements, so two records are expected in document order.
    val xml = """<people><person name="Ann"><age>31</age></person><person name="Bob"><age>42</age></person></people>"""
    // `roots` selects each person element, and each field's XPath is evaluated relative to that
    // root. `@name` reads the attribute and `age` reads the child's text, so ages come out as the
    // strings "31" and "42".
    val records = run("xml.Reader" -> obj("roots" -> str("/people/person"),
      "fields" -> Json.arr(obj("name" -> str("name"), "xpath" -> str("@name")), obj("name" -> str("age"), "xpath" -> str("age")))))(
      Document("bytes" -> bytes(xml)))
    assertEquals(records.map(d => (string(d, "name"), string(d, "age"))), List(("Ann", "31"), ("Bob", "42")))

    val xslt =
      """<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
        |<xsl:template match="/"><names><xsl:for-each select="people/person"><n><xsl:value-of select="@name"/></n></xsl:for-each></names></xsl:template>
        |</xsl:stylesheet>""".stripMargin
    // The stylesheet comes from the record's `xslt` field and is applied to `bytes`. With
    // indentation off and the XML declaration omitted, the result can be compared as an exact
    // string.
    val out = run("xml.XSLTProcessor" -> obj("xsltField" -> str("xslt"), "resultField" -> str("out"), "indent" -> Json.False,
      "omitXmlDeclaration" -> Json.True))(Document("bytes" -> bytes(xml), "xslt" -> xslt)).head
    // The result is accepted as binary or as a string, so the assertion does not depend on the
    // type the step writes.
    val result = out.get[BsonValue]("out").map {
      case b: BsonBinary => new String(b.getData, "UTF-8")
      case s: BsonString => s.getValue
      case other         => other.toString
    }
    assertEquals(result, Some("<names><n>Ann</n><n>Bob</n></names>"))
  }

  test("bytes are put in the binary store, got back and deleted") {
    // The writer stores the bytes under the "mem" location and returns a generated `contentId`.
    val put = run("binarystore.BinaryStoreWriter" -> obj("store" -> str("mem")))(
      Document("bytes" -> bytes("stored"), "filename" -> "s.txt")).head
    val id = string(put, "contentId")
    assert(id.nonEmpty, put)

    // Reading by that id restores the bytes, the stored filename and a text/plain MIME type.
    val got = run("binarystore.BinaryStoreReader" -> obj("store" -> str("mem"), "contentIdField" -> str("contentId")))(Document("contentId" -> id)).head
    assertEquals((text(got), string(got, "filename"), string(got, "mimeType")), ("stored", "s.txt", "text/plain"))

    run("binarystore.BinaryStoreDeleter" -> obj("store" -> str("mem"), "contentIdField" -> str("contentId")))(Document("contentId" -> id))
    val gone = run("binarystore.BinaryStoreReader" -> obj("store" -> str("mem"), "contentIdField" -> str("contentId")))(Document("contentId" -> id)).head
    // After deletion the reader finds nothing and passes the input record on unchanged, with no
    // bytes, filename or MIME type added.
    assertEquals(gone, Document("contentId" -> id))
  }

  test("jdbc: rows inserted, updated, queried with parameters and updated by SQL (H2)") {
    val c = DriverManager.getConnection(H2Url, "sa", "")
    // The table is created over a direct connection. Closing it does not drop the database,
    // because of `DB_CLOSE_DELAY` on the URL.
    try c.createStatement().execute("CREATE TABLE PEOPLE (ID INT PRIMARY KEY, NAME VARCHAR(40), AGE INT)") finally c.close()
    // The "h2" pool may appear only some time after start, so this polls every 200 ms for up to 30
    // seconds. If the pool is still missing after that, the loop just ends and the steps that
    // follow fail.
    val deadline = System.currentTimeMillis + 30000
    while (ConnectionPool.getPool("h2").isEmpty && System.currentTimeMillis < deadline) Thread.sleep(200)

    // The third row repeats primary key 1, so H2 rejects it. One summary record reports 2
    // successes and 1 failure, and the second person's AGE is left null.
    val inserted = run("jdbc.JDBCInserter" -> obj("pool" -> str("h2"), "table" -> str("PEOPLE")))(
      Document("ID" -> 1, "NAME" -> "Ann", "AGE" -> 31), Document("ID" -> 2, "NAME" -> "Bob"), Document("ID" -> 1, "NAME" -> "Dup"))
    assertEquals(inserted.map(d => (d.get[BsonInt32]("successCount").map(_.getValue), d.get[BsonInt32]("failureCount").map(_.getValue))),
      List((Some(2), Some(1))))

    // Only the listed AGE column is written. The second person's NAME stays as it was, as the
    // later name query shows, even though the record carries "ignored".
    run("jdbc.JDBCUpdater" -> obj("pool" -> str("h2"), "table" -> str("PEOPLE"), "columns" -> Json.arr(str("AGE"))))(
      Document("ID" -> 2, "NAME" -> "ignored", "AGE" -> 42))

    // `${min}` in the SQL is bound from the parameter `min`, and "$min" takes it from the record's
    // field. With min 30, both rows pass: ages 31 and 42 (the latter set by the update above).
    val query = obj("pool" -> str("h2"), "sql" -> str("SELECT ID, NAME, AGE FROM PEOPLE WHERE AGE > ${min} ORDER BY ID"),
      "parameters" -> obj("min" -> str("$min")), "base" -> obj())
    val rows = run("jdbc.JDBCDefinition" -> query, "jdbc.Reader" -> obj())(Document("min" -> 30))
    assertEquals(rows.map(d => (d.get[BsonInt32]("ID").map(_.getValue), string(d, "NAME"), d.get[BsonInt32]("AGE").map(_.getValue))),
      List((Some(1), "Ann", Some(31)), (Some(2), "Bob", Some(42))))

    val sqlUpdate = obj("pool" -> str("h2"), "sql" -> str("UPDATE PEOPLE SET NAME = ${name} WHERE ID = ${id}"),
      "parameters" -> obj("name" -> str("$name"), "id" -> str("$id")), "base" -> obj())
    // The name holds a quote and SQL text. One row is counted as updated, the table survives, and
    // the text is stored verbatim, which shows the value is bound as a parameter and not spliced
    // into the statement.
    val counted = run("jdbc.JDBCDefinition" -> sqlUpdate, "jdbc.SQLUpdater" -> obj("outputCountField" -> str("n")))(
      Document("id" -> 1, "name" -> "Ann'; DROP TABLE PEOPLE; --"))
    assertEquals(counted.head.get[BsonInt32]("n").map(_.getValue), Some(1))
    val names = run("jdbc.JDBCDefinition" -> obj("pool" -> str("h2"), "sql" -> str("SELECT NAME FROM PEOPLE ORDER BY ID"),
      "parameters" -> obj(), "base" -> obj()),
      "jdbc.Reader" -> obj())(Document())
    assertEquals(names.map(string(_, "NAME")), List("Ann'; DROP TABLE PEOPLE; --", "Bob"))

    // a batch with one duplicate key keeps its other rows
    val bulk = run("jdbc.JDBCBulkInserter" -> obj("pool" -> str("h2"), "table" -> str("PEOPLE")))(
      Document("ID" -> 3, "NAME" -> "Cid", "AGE" -> 25), Document("ID" -> 2, "NAME" -> "Dup"), Document("ID" -> 4, "NAME" -> "Dee"))
    assertEquals(bulk.map(d => (d.get[BsonInt32]("successCount").map(_.getValue), d.get[BsonInt32]("failureCount").map(_.getValue))),
      List((Some(2), Some(1))))
    val ids = run("jdbc.JDBCDefinition" -> obj("pool" -> str("h2"), "sql" -> str("SELECT ID FROM PEOPLE ORDER BY ID"),
      "parameters" -> obj(), "base" -> obj()),
      "jdbc.Reader" -> obj())(Document())
    assertEquals(ids.map(_.get[BsonInt32]("ID").map(_.getValue)), List(Some(1), Some(2), Some(3), Some(4)))
  }

  test("joins: records joined with the records of another chain of the chain set") {
    // Steps are built directly here, because a join needs both chains inside one chain set.
    def step(t: String, j: Json) = ETLStep(ETLStepType(t), json = j)
    // The right chain ignores its input and emits two fixed records, with k 1 and 3.
    val right = ETLChain("right", steps = Vector(step("json.Record", obj("merge" -> str("override"),
      "json" -> Json.arr(obj("k" -> Json.fromInt(1), "v" -> str("one")), obj("k" -> Json.fromInt(3), "v" -> str("three")))))))
    def joined(joinType: String): List[(Int, String)] = {
      val info = obj("rightChain" -> str("right"), "leftJoin" -> Json.arr(str("k")), "rightJoin" -> Json.arr(str("k")),
        "rightMerge" -> Json.arr(str("v")))
      // The right chain is added to the set first, and the left chain refers to it by name through
      // `rightChain`.
      val cs = ETLChainSet(workgroups = Nil) :+ right :+ ETLChain("left", steps = Vector(step(joinType, info)))
      // The left chain's input is k 1 and k 2. Only k 1 has a match on the right, and `rightMerge`
      // copies the matching `v` onto it.
      Elixir.get[ChainRunner].runChain(user, cs, "left", Observable(Document("k" -> 1), Document("k" -> 2)))
        .toListL.runSyncUnsafe(30.seconds)
        .map(d => (d.get[BsonInt32]("k").map(_.getValue).getOrElse(0), string(d, "v")))
    }
    assertEquals(joined("join.InnerJoin"), List((1, "one")))
    // A left join keeps k 2 without `v`, which the helper reads as "". The result is sorted
    // because output order is not part of the check.
    assertEquals(joined("join.LeftJoin").sorted, List((1, "one"), (2, "")))
  }

  test("gis: points made from coordinates, geo layers added (once without overwrite) and deleted") {
    // The step reads latitude and longitude from the named fields and writes a GeoJSON point to
    // `at`.
    val point = run("gis.GeoJsonPoint" -> obj("lat" -> str("lat"), "lng" -> str("lng"), "coordinates" -> str("at")))(
      Document("lat" -> 1.5, "lng" -> 103.8)).head
    // GeoJSON puts longitude before latitude, so the coordinates are [103.8, 1.5]. The list's
    // string form is compared to check both the order and the double type.
    assertEquals(point.get[org.mongodb.scala.bson.BsonDocument]("at").map(_.getArray("coordinates").getValues.toString),
      Some("[BsonDouble{value=103.8}, BsonDouble{value=1.5}]"))

    val layer = Document("name" -> "parks", "type" -> "FeatureCollection", "features" -> BsonArray())
    // The layer record is stored under the category "green", and the step reports a count of 1.
    val added = run("gis.AddGeoLayer" -> obj("category" -> str("green"), "overwrite" -> Json.False))(layer)
    assertEquals(added.flatMap(_.get[BsonInt64]("count").map(_.getValue)), List(1L))
    // Adding the same layer name again with overwrite off throws, failing the run instead of
    // adding a second layer.
    intercept[Exception](run("gis.AddGeoLayer" -> obj("category" -> str("green"), "overwrite" -> Json.False))(layer))
    // Counts the layers named "parks" directly in the GeoLayer collection, so the failed second
    // add can be checked to have left exactly one.
    def count(): Long = Elixir.get[CodexDB].getCodexCollection("GeoLayer").flatMap(_.countDocumentsT(
      com.alvator.codex.CodexFilter.Eq("name", BsonString("parks")))).runSyncUnsafe(10.seconds)
    assertEquals(count(), 1L)
    // Deletes by category and name list. The input record is only a trigger.
    run("gis.DeleteGeoLayer" -> obj("category" -> str("green"), "names" -> Json.arr(str("parks"))))(Document("n" -> 1))
    assertEquals(count(), 0L)
  }
}
