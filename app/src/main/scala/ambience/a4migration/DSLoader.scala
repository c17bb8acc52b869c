/*
 * Loads the user's ".ds" files from the repository, parses each as XML, unwraps an encrypted
 * envelope when present, and turns each JDBC-type root element into a JDBCDefinition. Each file
 * passes through readBytes, decryptIfNecessary and buildJDBCDefinition in that order inside one
 * Observable pipeline, which is collected into a Task of a list. Files that fail to parse, or that
 * describe no JDBC source, add nothing. The repository is looked up once from Elixir and shared by
 * every call.
 */
package ambience
package a4migration

import java.io.{ ByteArrayInputStream, IOException }

import ambience.module.UserDB.User
import org.apache.commons.codec.binary.Base64

import scala.util.{ Failure, Success, Try }
import java.util.zip.GZIPInputStream

import ambience.api.Repository
import com.alvator.arch.{ Elixir, LoggingHelper2 }
import com.alvator.arch.Crypt.ASCII_ENCODING
import com.alvator.data2.Data2Constants.NS_DATASOURCE
import monix.eval.Task
import monix.reactive.Observable
import com.alvator.jdom.{ Document, Element }
import com.alvator.jdom.input.SAXBuilder

object DSLoader extends LoggingHelper2 {
  val repo: Repository = Elixir.get[Repository]

  /**
   * Files whose path ends in "bak" are dropped only after every file has been read and built.
   */
  def loadDS(user: User): Task[List[JDBCDefinition]] = {
    log.info("loading DSs")
    val jdbcDefO = for {
      file <- repo.getByExtensionO(user, "ds")
      ba   <- repo.readFileO(user, file)
      doc  <- readBytes(ba, file.toString)
      // An IOException from decryptIfNecessary is not caught here, so it fails the whole load
      // instead of skipping one file.
      doc2 <- Observable.now(decryptIfNecessary(new SAXBuilder, doc))
      root <- Observable.now(doc2.getRootElement)
      data <- buildJDBCDefinition(file.toString, root)
    } yield data
    log.info("loaded DSs")
    jdbcDefO.toListL.map(l => l.filter(a => ! (a.path endsWith "bak")))
  }

  /**
   * Emits one definition only when the root's type is "JDBC" and it has a "jdbc" child in the
   * root's own namespace; otherwise it emits nothing.
   */
  def buildJDBCDefinition(name: String, root: Element): Observable[JDBCDefinition] = {
    val dstype = root.getAttributeValue("type")
    if (dstype == "JDBC") {
      val jdbcdata = root.getChild("jdbc", root.getNamespace)
      if (jdbcdata == null)
        Observable.empty
      else {
        log.info("found jdbc data")
        val connType       = jdbcdata.getAttributeValue("connection-type")
        val currentPool    = jdbcdata.getAttributeValue("connection-pool")
        // With connection-type "POOL" and connection-pool "main", the pool name is kept only if
        // "main" is a configured pool name; otherwise the definition is built without one.
        if (connType == "POOL" && JDBCConfig.ConnectionPoolNames.contains(currentPool))
          Observable.now(JDBCDefinition(name, connType, Some(currentPool)))
        else
          Observable.now(JDBCDefinition(name, connType))
      }
    }
    else
      Observable.empty
  }

  def readBytes(ba: Array[Byte], path: String): Observable[Document] = {
    val sb = new SAXBuilder()
    sb.setFeature("http://xml.org/sax/features/external-general-entities", false)
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    // Parse errors are logged and turned into an empty stream, so one unreadable file does not
    // stop the others.
    Try(sb.build(new ByteArrayInputStream(ba))) match {
      case Success(doc) => Observable.now(doc)
      case Failure(exception) =>
        log.error(s"Can't read bytes at $path: $exception")
        Observable.empty
    }
  }

  /**
   * The builder is passed by name, so it is created only when the document is actually encrypted;
   * it is read once into builder.
   */
  def decryptIfNecessary(sb: => SAXBuilder, doc: Document): Document = {
    val root = doc.getRootElement
    if (root.getName == "encrypted-datasource" && root.getNamespace == NS_DATASOURCE) {
      log.info("loading encrypted datasource")
      val version = root.getAttributeValue("version")
      if (version != "1") throw new IOException("Incorrect encryption version: " + version)
      // the payload is base64-encoded gzipped XML
      val bais = new ByteArrayInputStream(decodeBase64(root.getText))
      val zis  = new GZIPInputStream(bais)
      // The finally block closes the gzip stream even when parsing the decoded payload throws.
      try {
        val builder = sb
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false)
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        builder.build(zis)
      } finally zis.close()
    }
    else
      doc
  }

  def decodeBase64(s: String): Array[Byte] = Base64.decodeBase64(s.getBytes(ASCII_ENCODING))
}
