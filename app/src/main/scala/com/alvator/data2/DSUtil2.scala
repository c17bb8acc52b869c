/*
 * Parses datasource definition XML from bytes and passes the root element to
 * DataSourceDefinition.load. An encrypted-datasource root in the datasource namespace first has
 * its text Base64-decoded, gunzipped and reparsed with the same builder. Any other document is
 * used as parsed.
 */
package com.alvator.data2

import java.io.{ByteArrayInputStream, IOException}
import java.util.zip.GZIPInputStream

import com.alvator.arch._
import com.alvator.data2.datasource.DataSourceDefinition
import com.alvator.jdom._
import com.alvator.jdom.input.SAXBuilder

object DSUtil2 extends LoggingHelper2 {

  def load(dsm: DataSourceManager, bytes: Array[Byte]): IDataSource = {
    val sax = new SAXBuilder
    // Don't resolve external entities in datasource definitions
    sax.setFeature("http://xml.org/sax/features/external-general-entities", false)
    sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    val doc = decryptIfNecessary(sax, sax build new ByteArrayInputStream(bytes))
    try {
      DataSourceDefinition.load(dsm, doc.getRootElement)
    } catch {
      // Any failure logs the raw bytes as UTF-8 text, then rethrows the original throwable.
      case x: Throwable =>
        log error ("Error handling datasource bytes from:\n" + new String(bytes, "UTF-8"))
        throw x
    }
  }

  private def decryptIfNecessary(sb: SAXBuilder, doc: Document): Document = {
    val root = doc.getRootElement
    if (root.getName == "encrypted-datasource" && root.getNamespace == Data2Constants.NS_DATASOURCE) {
      log.info("loading encrypted datasource")

      val version = root.getAttributeValue("version")
      // Only version "1" passes; a missing attribute yields null and is rejected too.
      if (version != "1") throw new IOException("Incorrect encryption version: " + version)
      val encData = root.getText

      val bais = new ByteArrayInputStream(ByteUtil.decodeBase64(encData))
      val zis = new GZIPInputStream(bais)

      // Reusing the builder keeps its entity settings for the inner document.
      val decrypted: Document = sb.build(zis)
      zis.close()

      decrypted
    } else {
      doc
    }
  }
}
