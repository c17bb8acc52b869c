/*
 * Assembles a word processing document package in memory and writes it out as a zip. The
 * constructor loads a template main document from the classpath, locates its body element and
 * registers fixed resource parts, styles and the template's relationships. Content, headers,
 * footers and images are then appended through the add and storeImage calls. When output is
 * called, every collected part, the package relationships and the content types are written to the
 * stream.
 */
package com.alvator.opc.doc

import java.io._
import java.util.{List => JTList}
import javax.imageio.ImageIO
import scala.collection.mutable.ListBuffer

import com.alvator.arch.xml._
import com.alvator.jdom._
import com.alvator.jaxen.jdom._
import com.alvator.opc._
import com.alvator.opc.util._
import DOCConstants._

import java.awt.image._

object Document {
  val ContentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"
  val Doc = "com/alvator/opc/doc/parts/document.xml"
  val DocRels = Doc+".rels"

  val NSContext = new DOCNamespaceContext()

  /**
   * Evaluates the XPath with the document namespace context, so prefixes like w: resolve. A single
   * element is returned as is, and a non-empty list yields its first entry. An empty list or any
   * other result throws IOException.
   */
  def getElement(root : Element, xpath : String) : Element = {
    val path = new JDOMXPath(xpath)
    path.setNamespaceContext(NSContext)
    val ret = path.evaluate(root)
    ret match {
      case e : Element => e
      case list : JTList[Element @unchecked] if list.size > 0 => list.get(0)
      case _ => throw new IOException("Can't match "+xpath)
    }
  }
}
/**
 * Root document part for word processing documents.
 */
class Document extends XMLPart ("/word/document.xml", Document.ContentType) {
  val idGenerator = (new IDGenerator)

  private var body : Element = null

  private val subParts = new ListBuffer[Part]
  private val styles = new Styles

  subParts += styles

  // The template must be loaded first, because buildExtensionPoints looks up the body inside
  // m_Document.
  setDocument (XMLUtil.loadResource (Document.Doc))
  buildExtensionPoints
  buildResources
  buildRelationships

  def add (xh : XMLHolder): Unit = {
    // The JDOM content is detached from any former parent before it is added to body.
    body addContent XMLContent (xh.xml()).jdom.detach
  }

  def add (sp : SectionProperties): Unit = {
    body addContent XMLContent (sp.xml).jdom.detach
    // The section's body width is passed on to the shared styles part.
    styles.setBodyWidth (sp.getBodyWidth)
  }
  
  def storeImage (im : BufferedImage) : String = {
    // If getImageNo returns 3, this builds "image3.png" and stores it at "/word/media/image3.png",
    // which is the path returned.
    val imageName = "image" + idGenerator.getImageNo + ".png"
    val mimeType = "PNG"
    val fullPath = "/word/media/" + imageName
    
    val baos = new ByteArrayOutputStream
    ImageIO.write (im, mimeType, baos)
    subParts += new BinaryPart (fullPath, "image/png",
        baos.toByteArray)
    fullPath
  }

  def add (header : Header) = {
    subParts += header
    // Dropping six characters turns a name like "/word/header1.xml" into "header1.xml", a target
    // relative to this part.
    addRelationship (new Relationship (TypeHeader, header.getName.substring (6)))
  }

  def add (footer : Footer) = {
    subParts += footer
    addRelationship (new Relationship (TypeFooter, footer.getName.substring (6)))
  }

  def output (os : OutputStream): Unit = {
    val pkg = new Package
    val master = pkg.getRelationships
    master addRelationship (new Relationship (TypeOfficeDocument,
                                              "word/document.xml"))
    master addRelationship (new Relationship (TypeApp, "docProps/app.xml"))
    master addRelationship (new Relationship (TypeCore, "docProps/core.xml"))

    pkg addPart this

    for (part <- subParts)
      pkg addPart part

    // Content types are added after all other parts, so the package they are built from already
    // holds every part.
    pkg addPart (new ContentTypes (pkg))

    ZipWriter.write (pkg, os)
  }

  def buildExtensionPoints: Unit = {
    val root = m_Document.getRootElement
    body = Document.getElement (root, "/w:document/w:body")
  }

  def buildResources: Unit = {
    subParts += new ResourcePart ("/docProps/app.xml", CTypeApp,
                                    "com/alvator/opc/doc/parts/docProps/app.xml")
    subParts += new ResourcePart ("/docProps/core.xml", CTypeCore,
                                    "com/alvator/opc/doc/parts/docProps/core.xml")
    subParts += new ResourcePart ("/word/fontTable.xml", CTypeFontTable,
                                    "com/alvator/opc/doc/parts/word/fontTable.xml")
  }

  def buildRelationships: Unit = {
    initRelationships
    val cl = Thread.currentThread.getContextClassLoader
    val is = cl.getResourceAsStream (Document.DocRels)
    // A missing relationships resource fails here with IllegalArgumentException.
    require (is != null)
    m_Relationships loadRelationships is
  }
}
