/*
 * Stores files through the upload endpoints and reads them back through the download endpoint,
 * using the form and byte helpers and the MaxFileSize limit from IETestSupport. upload posts one
 * named file with a category, and download fetches it by name and category as an attachment. The
 * tests compare bytes, check that a zip's entries become separate files, check that overwrite
 * keeps one record, and check that a file over the limit is refused.
 */
package ambience.ud

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.zip.{ZipEntry, ZipOutputStream}

import scala.concurrent.duration._
import scala.util.Random

import ambience.ie.IETestSupport._

/** Files stored through the upload module and fetched back through the download module. */
class UploadDownloadTest extends munit.FunSuite {
  /**
   * Large uploads run here, so the suite timeout is raised to 180 seconds.
   */
  override val munitTimeout = 180.seconds

  def upload(name: String, category: String, bytes: Array[Byte]) =
    postForm("/upload/file", Map("name" -> name, "description" -> "a test file", "category" -> category), name -> bytes)

  def download(name: String, category: String) =
    // The name and category are URL-encoded. inline=false asks for an attachment, and the first
    // test checks its Content-Disposition header for the file name.
    getBytes(s"/download/file?name=${URLEncoder.encode(name, "UTF-8")}&category=${URLEncoder.encode(category, "UTF-8")}&inline=false")

  test("a file is uploaded and downloaded back byte for byte") {
    // more than one 1 MiB chunk
    val bytes = Random(1).nextBytes(MaxFileSize / 2 + 1024 * 1024)
    // The seeded Random gives the same bytes on every run, so a failure can be repeated.
    val uploaded = upload("report.bin", "docs", bytes)
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    val downloaded = download("report.bin", "docs")
    assertEquals(downloaded.statusCode, 200)
    assert(downloaded.body.sameElements(bytes))
    assert(downloaded.headers.firstValue("Content-Disposition").get.contains("report.bin"))
  }

  test("the files of a zip are uploaded, each downloaded back byte for byte") {
    val files = Map("letters/a.txt" -> "first letter".getBytes("UTF-8"), "b.txt" -> Random(2).nextBytes(5000))
    val out = new ByteArrayOutputStream
    val zip = new ZipOutputStream(out)
    files.foreach { case (path, bytes) => zip.putNextEntry(new ZipEntry(path)); zip.write(bytes); zip.closeEntry() }
    zip.close()
    val uploaded = postForm("/upload/file-zip", Map.empty, "files.zip" -> out.toByteArray)
    assertEquals(uploaded.statusCode, 200, uploaded.body)
    // Every entry's result must report error as false. distinct collapses the results, so any
    // single failure leaves a second value in the list.
    assertEquals(json(uploaded).asArray.get.map(_.hcursor.get[Boolean]("error")).distinct.toList, List(Right(false)), uploaded.body)
    // A zip entry's directory becomes its category and the rest becomes its name. letters/a.txt is
    // fetched as a.txt in letters, and b.txt with an empty category.
    assert(download("a.txt", "letters").body.sameElements(files("letters/a.txt")))
    assert(download("b.txt", "").body.sameElements(files("b.txt")))
  }

  test("a zip uploaded twice with overwrite keeps one record under the name its metadata gives") {
    // The metadata entry names the record report with no category, so report.pdf is stored under
    // that name.
    val meta = """[{"id":"","name":"report","category":"","description":"d","contentType":"application/pdf","roles":[]}]"""
    val out = new ByteArrayOutputStream
    val zip = new ZipOutputStream(out)
    List("elx-meta.json" -> meta.getBytes("UTF-8"), "report.pdf" -> Random(3).nextBytes(2000))
      .foreach { case (path, bytes) => zip.putNextEntry(new ZipEntry(path)); zip.write(bytes); zip.closeEntry() }
    zip.close()
    (1 to 2).foreach { _ =>
      val uploaded = postForm("/upload/file-zip", Map("overwrite" -> "true"), "meta.zip" -> out.toByteArray)
      assertEquals(uploaded.statusCode, 200, uploaded.body)
      assertEquals(json(uploaded).asArray.get.map(_.hcursor.get[Boolean]("error")).toList, List(Right(false)), uploaded.body)
    }
    val records = json(get("/upload/data")).asArray.get.filter(_.hcursor.get[String]("name") == Right("report"))
    // With overwrite true, the second upload replaces the first and leaves one record named
    // report.
    assertEquals(records.size, 1, records.mkString("\n"))
  }

  test("a file over the configured maximum is refused") {
    // One byte over the limit is answered with 413, and nothing is stored under the name, so its
    // download gives 404.
    val refused = upload("big.bin", "docs", new Array[Byte](MaxFileSize + 1))
    assertEquals(refused.statusCode, 413)
    assertEquals(download("big.bin", "docs").statusCode, 404)
  }
}
