/*
 * Builds a tiny repository in a temp folder holding three files: a shapefile of two 10 by 10
 * squares, a DBF naming them A and B, and a map file that colours them from a sales data source.
 * beforeAll registers that repository and a data source manager in Elixir. The drawing test loads
 * the map through MapFileLoader, renders it with MapView into an image and counts pixels of the
 * gradient's end colours. A second test checks DSShapes bounds.
 */
package com.alvator.map

import java.awt.{Color, Dimension}
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.io.{ByteArrayOutputStream, File, FileInputStream, FileOutputStream, InputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files

import com.alvator.arch.{Elixir, Path}
import com.alvator.data2.{DataRecord, DataSchema, DataSourceManager, DataTable, DataType, IDataSource}
import com.alvator.map.ds.{DSShape, DSShapes}
import com.alvator.map.panel.MapView
import com.alvator.map.sax.MapFileLoader
import com.alvator.repository.{RMLFileObject, RMLRepository}
import com.linuxense.javadbf.{DBFDataType, DBFField, DBFWriter}

/** A map file over a shapefile of two squares, coloured from a data source. */
class ThematicMapTest extends munit.FunSuite {

  private val dir = Files.createTempDirectory("thematic-map").toFile

  /** The repository the map and its shapefile are read from: files under dir. */
  private object Repo extends RMLRepository {
    /**
     * Names are resolved against dir as given; a missing file gives None.
     */
    def getFile(name: String): Option[RMLFileObject] = {
      val f = new File(dir, name)
      if (!f.exists) None
      else Some(new RMLFileObject {
        def getPath = Path(name)
        def getRepository = Repo
        def isFolder = f.isDirectory
        def isData = f.isFile
        def lastModified = f.lastModified
        def getInputStream: InputStream = new FileInputStream(f)
        def compareTo(o: RMLFileObject) = getPathString.compareTo(o.getPathString)
      })
    }
  }

  /**
   * A closed ring of five points for the square from (x, 0) to (x + 10, 10); square(10) spans x 10
   * to 20.
   */
  private def square(x: Double): Array[(Double, Double)] =
    Array((x, 0.0), (x, 10.0), (x + 10, 10.0), (x + 10, 0.0), (x, 0.0))

  /** A polygon shapefile (type 5), one record per ring. */
  private def shp(rings: Seq[Array[(Double, Double)]]): Array[Byte] = {
    // Record content is 44 bytes (shape type, box, part count and point count), plus 4 for the
    // single part index 0, plus 16 per point. A five-point ring comes to 128 bytes.
    val records = rings.zipWithIndex.map { (ring, i) =>
      val content = ByteBuffer.allocate(44 + 4 + 16 * ring.length).order(ByteOrder.LITTLE_ENDIAN)
      content.putInt(5)
      content.putDouble(ring.map(_._1).min).putDouble(ring.map(_._2).min).putDouble(ring.map(_._1).max).putDouble(ring.map(_._2).max)
      content.putInt(1).putInt(ring.length).putInt(0)
      ring.foreach { (x, y) => content.putDouble(x).putDouble(y) }
      // The record header is big-endian: the record number counting from 1, then the content
      // length in 16-bit words, which is 64 for a square.
      val head = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(content.capacity / 2)
      head.array ++ content.array
    }
    // Two square records of 136 bytes each give a file length of 372 bytes, stored at offset 24 as
    // 186 words.
    val length = 100 + records.map(_.length).sum
    val header = ByteBuffer.allocate(100)
    // Header integers up to the length are big-endian and those after it little-endian;
    // position(24) leaves the bytes in between zero.
    header.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24)
    header.putInt(length / 2)
    header.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5)
    // The file's bounding box covers both squares: 0 to 20 in x and 0 to 10 in y.
    header.putDouble(0).putDouble(0).putDouble(20).putDouble(10)
    header.array ++ records.flatten
  }

  override def beforeAll(): Unit = {
    new File(dir, "maps").mkdirs()
    Files.write(new File(dir, "maps/squares.shp").toPath, shp(Seq(square(0), square(10))))
    val dbf = new DBFWriter(new FileOutputStream(new File(dir, "maps/squares.dbf")))
    val field = new DBFField(); field.setName("NAME"); field.setType(DBFDataType.CHARACTER); field.setLength(10)
    dbf.setFields(Array(field))
    // DBF rows follow shapefile record order, so record 1 is A and record 2 is B.
    dbf.addRecord(Array[AnyRef]("A")); dbf.addRecord(Array[AnyRef]("B"))
    dbf.close()
    Files.writeString(new File(dir, "sales.map").toPath,
      """<mapfile datasource="sales" map-key="NAME" ds-key="amount" start-at-zero="No"
        |         coloring-algorithm="gradient3(Red|Green|Blue)" background-color="White">
        |  <shapefile shp-url="repository:maps/squares.shp"/>
        |</mapfile>""".stripMargin)
    Elixir.registerInstance[RMLRepository](Repo)
    val schema = new DataSchema(false, Array("region", "amount"), Array(DataType.STRING, DataType.DOUBLE))
    // The region values A and B are the NAME values in the DBF; the amounts 10 and 90 are the low
    // and high ends the gradient spans.
    val sales = new DataTable("sales", schema, Array(
      new DataRecord(schema, Array[AnyRef]("A", Double.box(10))), new DataRecord(schema, Array[AnyRef]("B", Double.box(90)))))
    Elixir.registerInstance[DataSourceManager](new DataSourceManager {
      // Any other data source name gets null.
      def getDataSource(context: DataSourceManager, name: String): IDataSource = if (name == "sales") sales else null
    })
  }

  test("a map file draws its shapes coloured by the data source's values") {
    val map = MapFileLoader.readMap(Repo.getFile("sales.map").get)
    val view = new MapView(map)
    view.refresh()
    val img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    view.paint(g, new Dimension(400, 300))
    g.dispose()
    // All 120000 pixels are collected, and each square must fill more than 500 of them in its
    // exact colour.
    val pixels = for (x <- 0 until 400; y <- 0 until 300) yield img.getRGB(x, y)
    // the lowest value gets the first colour of the gradient, the highest the last
    assert(pixels.count(_ == Color.red.getRGB) > 500, "region A in red")
    assert(pixels.count(_ == Color.blue.getRGB) > 500, "region B in blue")
  }

  test("the bounds of data source points cover them all and leave the first point where it was") {
    val points = new DSShapes
    val first = new DSShape(1, "a", 0, 0)
    points.add(first); points.add(new DSShape(2, "b", 10, 5))
    assertEquals(points.getBounds, new Rectangle2D.Double(0, 0, 10, 5))
    // Adding a second point must not widen the first shape's own bounds, which stay a zero-size
    // rectangle at its point.
    assertEquals(first.getBounds, new Rectangle2D.Double(0, 0, 0, 0))
  }
}
