/*
 * Loads an XML resource through the thread's context class loader and parses it with a JDOM SAX
 * builder, rethrowing any JDOM parse error as an IOException that keeps it as the cause.
 */
package com.alvator.opc.util

import java.io._

import com.alvator.jdom._
import com.alvator.jdom.input.SAXBuilder

object XMLUtil {

  @throws(classOf[IOException])
  def loadResource(resourceName: String): Document = {
    val cl = Thread.currentThread().getContextClassLoader
    val is = cl.getResourceAsStream(resourceName)
    // A missing resource raises a RuntimeException rather than an IOException, so callers catching
    // only IOException will not see it.
    if (is == null) throw new RuntimeException("Resource not found: " + resourceName)
    val sb = new SAXBuilder()
    try {
      return sb.build(is)
    } catch {
      case ex: JDOMException => {
        val ioex = new IOException("Error reading " + resourceName)
        ioex.initCause(ex)
        throw ioex
      }
    }
  }

}
