/*
 * Serializes a W3C DOM document to text by running it through a JAXP transformer into an in-memory
 * writer.
 */
package com.alvator.svg

import java.io.StringWriter

import javax.xml.transform.dom._
import javax.xml.transform.stream.StreamResult
import javax.xml.transform.TransformerFactory
import org.w3c.dom.Document

object XMLToString {
  def apply(doc: Document): String = {
    val tf = TransformerFactory.newInstance()
    // With no stylesheet, the transformer copies the tree unchanged.
    val transformer = tf.newTransformer()
    val writer = new StringWriter()
    transformer.transform(new DOMSource(doc), new StreamResult(writer))

    writer.getBuffer.toString
  }
}
