/*
 * Loads one definition of each source kind, written as XML by DataEngineEnv.definition, against
 * inputs the tests create themselves. The inputs are an H2 table, xlsx, CSV, XML and DBF files in
 * the temp folder, a local HTTP server, an in-memory MongoDB server and script-built records. Most
 * checks push through DataEngineEnv.push, which asserts one startData and one endData, and compare
 * record values as lists. Some read through a source's iterator and expect the same values. Later
 * tests wrap scripted sources in cube, cache and derived sources. Others push into CSV and XLSX
 * data stores through DSUtil.generate, taking its result as the record count.
 */
package com.alvator.data2

import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.sql.DriverManager

import scala.concurrent.Await
import scala.concurrent.duration._

import com.linuxense.javadbf.{DBFDataType, DBFField, DBFWriter}
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.mongodb.scala.{Document, MongoClient, SingleObservableFuture}

import com.alvator.data2.datasource.cache.{CachedDataSource, Mode}
import com.alvator.data2.datasource.composite.{CompositeDataSource, DataStore}
import com.alvator.data2.datasource.derivative.{DerivedDataSource, SelectDerivative}
import com.alvator.ensemble.ds.DSUtil
import com.alvator.mongodb.RichMongoDatabase

import DataEngineEnv._

class DataSourcesTest extends munit.FunSuite {

  /**
   * With ID typed Long, numbers read from files or cells must come back as boxed Longs.
   */
  private val Person = Seq("ID" -> "Long", "NAME" -> "String")

  test("JDBC source reads an H2 table with its SQL parameter bound") {
    init
    // This opens the same named in-memory database that H2Pools hands out for pool people, and
    // DB_CLOSE_DELAY=-1 keeps the table alive for the source's own connection.
    val con = DriverManager.getConnection("jdbc:h2:mem:people;DB_CLOSE_DELAY=-1")
    con.createStatement().execute("create table PEOPLE(ID bigint, NAME varchar(20)); insert into PEOPLE values (1,'ann'),(2,'bob'),(3,'cy')")
    // The single ? is bound from ${minId} as a Long, so minId 2 keeps IDs 2 and 3, ordered by ID.
    val sql = """{"sql":["select ID, NAME from PEOPLE where ID >= ?","order by ID"],"args":[{"value":"${minId}","type":"Long"}]}"""
    val ds = load(definition("people", "JDBC", Person,
      s"""<ds:jdbc connection-type="POOL" connection-pool="people"><ds:sql>${scala.xml.Utility.escape(sql)}</ds:sql></ds:jdbc>"""))
    assertEquals(push(ds, Map("minId" -> "2")), List(List[AnyRef](Long.box(2), "bob"), List[AnyRef](Long.box(3), "cy")))
    con.close()
  }

  test("Excel source reads an xlsx range below its header row") {
    val wb = new XSSFWorkbook()
    val sheet = wb.createSheet("People")
    // Row 0 is the header, and the data cells hold doubles that the Long column must turn into 1
    // and 2.
    Seq(("ID", "NAME"), (1.0, "ann"), (2.0, "bob")).zipWithIndex.foreach { case ((a, b), r) =>
      val row = sheet.createRow(r)
      a match { case d: Double => row.createCell(0).setCellValue(d); case s: String => row.createCell(0).setCellValue(s) }
      row.createCell(1).setCellValue(b)
    }
    val f = file("people.xlsx")
    val os = new FileOutputStream(f); wb.write(os); os.close()
    val ds = load(definition("people", "Excel", Person,
      s"""<ds:excel url="${f.toURI}" range="=People!A1:B3" header-row="1" xlsx="Yes"/>"""))
    assertEquals(push(ds), List(List[AnyRef](Long.box(1), "ann"), List[AnyRef](Long.box(2), "bob")))
  }

  test("Text source reads a CSV file named by a parameter") {
    val f = file("people.csv")
    // The second name holds a comma inside quotes, so the qualifier must keep it as one field.
    Files.writeString(f.toPath, "ID,NAME\n1,ann\n2,\"b,ob\"\n")
    val ds = load(definition("people", "Text", Person,
      """<ds:text url="${file}" encoding="UTF-8" skip-first-row="Yes"><ds:delimited delimiter="," qualifier="&quot;"/></ds:text>"""))
    assertEquals(push(ds, Map("file" -> f.toURI.toString)), List(List[AnyRef](Long.box(1), "ann"), List[AnyRef](Long.box(2), "b,ob")))
  }

  test("Text source iterator reads a URL that asks for basic authentication") {
    // Port 0 lets the system choose a free port, which is read back for the URL.
    val server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    val context = server.createContext("/people.csv", exchange => {
      val body = "1,ann\n2,bob\n".getBytes(StandardCharsets.UTF_8)
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    // Requests without the credentials named in the definition are refused, so records arrive only
    // if the source sends basic authentication.
    context.setAuthenticator(new com.sun.net.httpserver.BasicAuthenticator("data") {
      def checkCredentials(user: String, password: String): Boolean = user == "ann" && password == "secret"
    })
    server.start()
    try {
      val ds = load(definition("people", "Text", Person,
        s"""<ds:text url="http://127.0.0.1:${server.getAddress.getPort}/people.csv" auth-mode="Basic" auth-user="ann" auth-password="secret"
           |encoding="UTF-8"><ds:delimited delimiter="," qualifier="none"/></ds:text>""".stripMargin))
      // The iterator is drained directly instead of through push, and closed in finally even when
      // reading fails.
      val it = ds.asInstanceOf[datasource.text.TextDataSource].iterator(Map.empty)
      val records = try Iterator.continually(it).takeWhile(_.hasNext).map(_.next().getData.toList).toList finally it.close()
      assertEquals(records, List(List[AnyRef](Long.box(1), "ann"), List[AnyRef](Long.box(2), "bob")))
    } finally server.stop(0)
  }

  test("XML source takes a record for each root XPath node") {
    val f = file("people.xml")
    Files.writeString(f.toPath, """<people><person id="1"><name>ann</name></person><person id="2"><name>bob</name></person></people>""")
    // Each /people/person node is one record, and @id and name are evaluated relative to it.
    val ds = load(definition("people", "XML", Person,
      s"""<ds:xml url="${f.toURI}" root-xpath="/people/person">
         |<ds:column name="ID" xpath="@id"/><ds:column name="NAME" xpath="name"/></ds:xml>""".stripMargin))
    assertEquals(push(ds), List(List[AnyRef](Long.box(1), "ann"), List[AnyRef](Long.box(2), "bob")))
  }

  test("XML source makes a record for each node of a last Group column") {
    val f = file("lines.xml")
    Files.writeString(f.toPath, "<people><person><name>ann</name><item/><item/></person><person><name>bob</name><item/></person></people>")
    // Both values of huge must give the same records.
    for (huge <- Seq("No", "Yes")) {
      val ds = load(definition("lines", "XML", Seq("NAME" -> "String", "LINE" -> "Long"),
        s"""<ds:xml url="${f.toURI}" root-xpath="/people/person" huge="$huge">
           |<ds:column name="NAME" xpath="name/text()"/><ds:column name="LINE" xpath="item" merge="Group"/></ds:xml>""".stripMargin))
      // The Group merge on the last column makes one record per item node: two for the first
      // person and one for the second, so three records, the first name twice.
      assertEquals(push(ds).map(_.head), List("ann", "ann", "bob"), huge)
    }
  }

  test("huge XML source leaves an external entity unread, as the DOM one does") {
    Files.writeString(file("name.txt").toPath, "ann")
    val f = file("entity.xml")
    // The entity points at name.txt, and the expected NAME of just x shows its text is not read in
    // either mode.
    Files.writeString(f.toPath, """<!DOCTYPE people [<!ENTITY name SYSTEM "name.txt">]><people><person><id>1</id><name>x&name;</name></person></people>""")
    for (huge <- Seq("No", "Yes")) {
      val ds = load(definition("entity", "XML", Person,
        s"""<ds:xml url="${f.toURI}" root-xpath="/people/person" huge="$huge">
           |<ds:column name="ID" xpath="id"/><ds:column name="NAME" xpath="name"/></ds:xml>""".stripMargin))
      assertEquals(push(ds), List(List[AnyRef](Long.box(1), "x")), huge)
    }
  }

  test("XBase source reads a DBF file") {
    val f = file("people.dbf")
    val w = new DBFWriter(new FileOutputStream(f))
    // NUMERIC fields are declared as Double in the schema, so the IDs come back as 1.0 and 2.0.
    val id = new DBFField("ID", DBFDataType.NUMERIC, 5, 0)
    val name = new DBFField("NAME", DBFDataType.CHARACTER, 10)
    w.setFields(Array(id, name))
    w.addRecord(Array[AnyRef](Int.box(1), "ann"))
    w.addRecord(Array[AnyRef](Int.box(2), "bob"))
    w.close()
    val ds = load(definition("people", "XBase", Seq("ID" -> "Double", "NAME" -> "String"), s"""<ds:xbase url="${f.toURI}"/>"""))
    assertEquals(push(ds), List(List[AnyRef](Double.box(1), "ann"), List[AnyRef](Double.box(2), "bob")))
  }

  test("MongoDB source runs its query on a named pool") {
    init
    // An in-memory MongoDB server bound to a free local port gives the source a real server to
    // query.
    val server = new MongoServer(new MemoryBackend())
    server.bind("127.0.0.1", 0)
    val address: InetSocketAddress = server.getLocalAddress
    val client = MongoClient(s"mongodb://127.0.0.1:${address.getPort}")
    try {
      val db = client.getDatabase("test")
      Await.result(db.getCollection("people").insertMany(Seq(
        Document("ID" -> 1L, "NAME" -> "ann"), Document("ID" -> 2L, "NAME" -> "bob"), Document("ID" -> 3L, "NAME" -> "cy"))).toFuture(), 10.seconds)
      // The pool answers only for main. register keeps any instance already in the container, so
      // this one is used only if none was registered before.
      register[ambience.api.MongoDBConnectionPools](new ambience.api.MongoDBConnectionPools {
        def getDatabase(name: String) = if (name == "main") Some(new RichMongoDatabase(db)) else None
      })
      val ds = load(definition("people", "MongoDB", Person,
        """<ds:mongodb pool="main" collection="people" query="{ID: {$gte: ${min}}}" sort="{ID: -1}"/>"""))
      assertEquals(push(ds, Map("min" -> "2")), List(List[AnyRef](Long.box(3), "cy"), List[AnyRef](Long.box(2), "bob")))
      // its iterator gives the records in the same order and shape as its push
      val shaped = load(definition("people", "MongoDB", Person,
        """<ds:mongodb pool="main" collection="people" query="{ID: {$gte: ${min}}}" sort="{ID: -1}" projection="{NAME: 0}"/>"""))
      // The projection drops NAME, so that column is null. The iterator, fetched through
      // getAdapter, must match push in order and values.
      val it = shaped.getAdapter(classOf[com.alvator.data2.iterator.IDataRecordIterable]).iterator(Map("min" -> "2"))
      assertEquals(Iterator.continually(it).takeWhile(_.hasNext).map(_.next().getData.toList).toList, push(shaped, Map("min" -> "2")))
      assertEquals(push(shaped, Map("min" -> "2")), List(List[AnyRef](Long.box(3), null), List[AnyRef](Long.box(2), null)))
    } finally {
      client.close()
      server.shutdownNow()
    }
  }

  test("JavaScript object source builds records in its pushTo function") {
    val script =
      """function pushTo(cxt, dl) {
        |  dl.startData(this);
        |  for (var i = 1; i <= ${count}; i++) dl.processRecord(this.buildRecord({ID: i, NAME: "n" + i}));
        |  dl.endData(this);
        |}""".stripMargin
    // ${count} is substituted into the script before it runs, so count 2 makes the loop emit IDs 1
    // and 2. The script is escaped for its place inside the XML.
    val ds = load(definition("gen", "Java", Person, s"""<ds:object><ds:script>${scala.xml.Utility.escape(script)}</ds:script></ds:object>"""))
    assertEquals(push(ds, Map("count" -> "2")), List(List[AnyRef](Long.box(1), "n1"), List[AnyRef](Long.box(2), "n2")))
  }

  /** A source of one record for each name. */
  def names(names: String*): IDataSource = {
    // Each record has ID 1 and only NAME differs, which is the value the callers compare.
    val records = names.map(n => s"""dl.processRecord(this.buildRecord({ID: 1, NAME: "$n"}));""").mkString
    val script = s"function pushTo(cxt, dl) { dl.startData(this); $records dl.endData(this); }"
    load(definition("names", "Java", Person, s"""<ds:object><ds:script>${scala.xml.Utility.escape(script)}</ds:script></ds:object>"""))
  }

  test("a cube source whose measure field is not in the source fails its push, naming the measure") {
    val cube = new olap.Cube(names("ann"))
    val rows = Array(cube.createDimension("NAME", "Ascending", "Each Value", "", null, true))
    // The measure names AMOUNT, a field the names source lacks, so the push must fail with a
    // message naming it.
    val measure = new olap.Measure("AMOUNT", -1, new function.Count, null)
    val cds = new olap.CubeDataSource("cube", cube, rows, Array.empty[olap.IDimension], Array(measure))
    val e = intercept[RuntimeException](push(cds))
    assert(e.getMessage.contains("Measure AMOUNT not available"), e.toString)
  }

  test("a cache source rebuilds its file from a new parent of the same schema") {
    val cache = new CachedDataSource("cache", null, names("ann"))
    // In CACHE mode the first push writes the cache file. After setParent to a source of the same
    // schema, the next push must give the new parent's name, not the cached one.
    cache.setMode(Mode.CACHE)
    push(cache)
    cache.setParent(names("bob"))
    assertEquals(push(cache).map(_(1)), List("bob"))
    // Removes the cache file from the system temp folder by its getFilename, so later runs start
    // without it.
    new java.io.File(System.getProperty("java.io.tmpdir"), cache.getFilename).delete()
  }

  test("a cache source whose file name holds a parameter builds a file for each value") {
    // The nanoTime part keeps the file names apart from other runs.
    val name = s"data2-${System.nanoTime}-"
    // The ${n} in the file name makes each parameter value a separate file.
    val cache = new CachedDataSource("cache", name + "${n}", names("ann"))
    cache.setMode(Mode.CACHE)
    push(cache, Map("n" -> "1"))
    // The second value gets its own file, holding the parent's records.
    assertEquals(push(cache, Map("n" -> "2")).map(_(1)), List("ann"))
    Seq("1", "2").foreach(n => new java.io.File(System.getProperty("java.io.tmpdir"), name + n).delete())
  }

  test("a select derivative gives each record its yes or no name") {
    // valueOf(Array(1L)) sets only bit 0, so the first record gets the yes name and the second the
    // no name, read as the last value of each record.
    val select = new SelectDerivative(java.util.BitSet.valueOf(Array(1L)))
    select.setYesName("yes")
    select.setNoName("no")
    assertEquals(push(new DerivedDataSource("select", names("ann", "bob"), select)).map(_.last), List("yes", "no"))
  }

  /** Pushes src into a data store of the type, with the name and properties; the number of records pushed. */
  def pushed(src: IDataSource, storeType: String, name: String, properties: (String, String)*): Int = {
    val store = new DataStore(storeType)
    store.setName(name)
    properties.foreach((key, value) => store.setProperty(key, value))
    store.setDataSource(src)
    // Runs the store's push with a fresh composite source and push context; generate's Int result
    // is returned as the count of records pushed.
    DSUtil.generate(new CompositeDataSource, new DefaultPushContext, store)
  }

  test("a source's records are pushed to a CSV data store, at a file URL with an escaped space") {
    val in = file("in.csv")
    Files.writeString(in.toPath, "1,ann\n2,bob\n")
    val src = load(definition("people", "Text", Person,
      s"""<ds:text url="${in.toURI}" encoding="UTF-8"><ds:delimited delimiter="," qualifier="none"/></ds:text>"""))
    // the URL holds "my%20out.csv"
    val out = file("my out.csv")
    // Both records are written, and takeRight(2) skips the header line the store writes before
    // them.
    assertEquals(pushed(src, DataStore.TYPE_CSV, "out", "CSV_URL" -> out.toURI.toString), 2)
    assertEquals(Files.readString(out.toPath, StandardCharsets.UTF_8).linesIterator.toList.takeRight(2), List("1,ann", "2,bob"))
  }

  test("a CSV data store quotes a text field holding a line break") {
    val script =
      """function pushTo(cxt, dl) {
        |  dl.startData(this);
        |  dl.processRecord(this.buildRecord({ID: 1, NAME: "ann\nlee"}));
        |  dl.endData(this);
        |}""".stripMargin
    val src = load(definition("gen", "Java", Person, s"""<ds:object><ds:script>${scala.xml.Utility.escape(script)}</ds:script></ds:object>"""))
    val out = file("break.csv")
    assertEquals(pushed(src, DataStore.TYPE_CSV, "break", "CSV_URL" -> out.toURI.toString), 1)
    // The header comes first and rows end in CRLF. Only the field with the embedded line break is
    // quoted.
    assertEquals(Files.readString(out.toPath, StandardCharsets.UTF_8), "ID,NAME\r\n1,\"ann\nlee\"\r\n")
  }

  test("an XLSX data store names each group's sheet from the group value") {
    val script =
      """function pushTo(cxt, dl) {
        |  dl.startData(this);
        |  var regions = [["East", 1, "ann"], ["West", 2, "bob"]];
        |  for (var i = 0; i < regions.length; i++) {
        |    var g = new Packages.com.alvator.data2.DataGroup(0, "REGION = " + regions[i][0]);
        |    dl.startGroup(g);
        |    dl.processRecord(this.buildRecord({ID: regions[i][1], NAME: regions[i][2]}));
        |    dl.endGroup(g);
        |  }
        |  dl.endData(this);
        |}""".stripMargin
    // The group labels are REGION = East and REGION = West. The ${*} sheet name takes each group's
    // value, so the sheets must be East and West.
    val src = load(definition("gen", "Java", Person, s"""<ds:object><ds:script>${scala.xml.Utility.escape(script)}</ds:script></ds:object>"""))
    val out = file("regions.xlsx")
    assertEquals(pushed(src, DataStore.TYPE_XLSX, "regions", "XLSX_URL" -> out.toURI.toString, "XLSX_SheetName" -> "${*}"), 2)
    // The written workbook is opened from its file and closed in finally.
    val wb = new XSSFWorkbook(out)
    try assertEquals((0 until wb.getNumberOfSheets).map(wb.getSheetName).toList, List("East", "West"))
    finally wb.close()
  }
}
