/*
 * Points the jdbc settings of repository datasource files at a named connection pool. For each
 * path in a JDBCUpdate, updateJDBC reads the file, parses it with readBytes, unwraps an
 * encrypted-datasource root with decrypt, sets the pool attributes with setUpdate, wraps it again
 * with encrypt if it was encrypted, and writes it back with save. The files stream through a Monix
 * Observable, so a file that fails to parse is logged and yields nothing while the others go on.
 * Users without the mod-repository privilege only get a log line.
 */
package ambience
package a4migration

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream

import scala.util.Failure
import scala.util.Success
import scala.util.Try

import com.alvator.arch._
import com.alvator.arch.xml.{ EncryptWrapper => EW }
import com.alvator.data2.Data2Constants._

import com.alvator.jdom._
import com.alvator.jdom.input._
import com.alvator.jdom.output._

import monix.eval._
import monix.reactive._
import org.apache.commons.codec.binary.Base64

import ambience.api._
import ambience.module.UserDB.User

object UpdateJDBC extends LoggingHelper2 {
  val repo = Elixir.get[Repository]

  def updateJDBC(user: User, update: JDBCUpdate): Task[Unit] = {
    // Without the privilege nothing is read or written, and the Task still completes successfully.
    if (user.privileges.contains("mod-repository")) {
      Observable.fromIterable(update.paths)
        .map(Path(_))
        .flatMap(filePath => for {
          ba    <- repo.readFileO(user, filePath)
          doc   <- readBytes(ba, filePath.toString)
          _     <- Observable.now(log.info(s"Processing file $filePath"))
          isEnc <- Observable.now(isEncrypted(doc))
          doc2  <- Observable.now(if (isEnc) decrypt(new SAXBuilder, doc) else doc)
          // A file whose root has no jdbc child is skipped and not saved, as DSLoader lists none for it.
          root  <- Observable.now(doc2.getRootElement).filter(r => r.getChild("jdbc", r.getNamespace) != null)
          _     <- Observable.now(setUpdate(root, update.pool))
          // setUpdate changed doc2 in place through root, so an encrypted file is wrapped again
          // after the edit and stays encrypted in the repository.
          doc3  <- Observable.now(if (isEnc) encrypt(doc2) else doc2)
          _     <- Observable.fromTask(save(user, filePath, doc3))
        } yield ())
      .completedL
    } else {
      Task(log.info(s"User ${user.name} does not have mod-repository privileges")).void
    }
  }

  def save(user: User, filePath: Path, doc: Document): Task[Unit] = {
    val out = new XMLOutputter
    val baos = new ByteArrayOutputStream
    // The whole document is serialized into memory before one write call replaces the file.
    out.output(doc, baos)
    repo.writeFileT(user, filePath, baos.toByteArray)
  }

  def setUpdate(root: Element, pool: String): Unit = {
    // The root must have a jdbc child in its own namespace, because getChild returns null when it
    // is absent; updateJDBC skips files without one.
    val jdbcdata = root.getChild("jdbc", root.getNamespace)
    jdbcdata.setAttribute("connection-pool", pool)
    jdbcdata.setAttribute("connection-type", "POOL")
  }

  def readBytes(ba: Array[Byte], path: String): Observable[Document] = {
    val sb = new SAXBuilder
    // do not resolve external entities from repository content
    sb.setFeature("http://xml.org/sax/features/external-general-entities", false)
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    val t = Try(sb.build(new ByteArrayInputStream(ba)))

    t match {
      case Success(doc) => Observable.now(doc)
      case Failure(ex) =>
        log.error(s"Can't read bytes at $path: $ex")
        Observable.empty
    }
  }

  def isEncrypted(doc: Document): Boolean = {
    val root = doc.getRootElement
    (root.getName() == "encrypted-datasource" &&
      root.getNamespace() == NS_DATASOURCE)
  }

  /**
   * The builder is taken by name, so none is built unless the version check passes. A thrown
   * IOException fails the whole stream rather than skipping one file.
   */
  def decrypt(sb: => SAXBuilder, doc: Document): Document = {
    val root = doc.getRootElement
    log.info("loading encrypted datasource")

    // A missing attribute gives null, which also fails the comparison and throws.
    val version = root.getAttributeValue("version")
    if ("1" != version)
      throw new IOException(s"Incorrect encryption version: $version")

    // The root text holds Base64 of gzipped XML: it is decoded here and gunzipped while parsing,
    // and finally closes the stream even when the parse throws.
    val bais = new ByteArrayInputStream(decodeBase64(root.getText))

    val zis = new GZIPInputStream(bais)
    try {
      val builder = sb
      // do not resolve external entities from the decrypted content
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false)
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      builder.build(zis)
    } finally zis.close()
  }

  def encrypt(doc: Document): Document = EW.wrap(doc)

  def decodeBase64(s: String): Array[Byte] =
    // The string's bytes in Crypt.ASCII_ENCODING are decoded by commons-codec.
    Base64.decodeBase64(s.getBytes(Crypt.ASCII_ENCODING))
}
