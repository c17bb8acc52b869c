/*
 * Builds the main WordprocessingML part of a .docx package. Body XML is appended as text through
 * the add methods. Images, headers, footers, styles and resource parts collect in subParts. The
 * constructor loads the document relationships from the classpath. output then adds package
 * relationships, this part, every sub-part and a ContentTypes part to a Package and zips it to the
 * stream.
 */
package com.alvator.opc.doc {

import java.awt.image.BufferedImage
import java.io.{ByteArrayOutputStream, IOException, OutputStream}
import javax.imageio.ImageIO

import scala.collection.mutable
import com.alvator.jdom.Element
import com.alvator.opc._

object FileBasedDocument {

  val ContentType =
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"

  /**
   * DocRels becomes "com/alvator/opc/doc/parts/document.xml.rels", the classpath resource read by
   * buildRelationships.
   */
  val Doc = "com/alvator/opc/doc/parts/document.xml"
  val DocRels = Doc + ".rels"

  val NSContext = new DOCNamespaceContext ()

  /**
   * Returns the matched Element, or the first entry when the XPath yields a list; an empty list or
   * any other result throws IOException naming the expression.
   */
  def getElement(root:Element, xpath:String):Element = {

    import java.util.{List => JList}
    import com.alvator.jaxen.jdom.JDOMXPath

    val path = new JDOMXPath(xpath)
    // The shared NSContext resolves the prefixes, such as w:, used in the expression.
    path.setNamespaceContext(NSContext)
    path.evaluate(root) match  {
      case element: Element => element
      case l: JList[Element @unchecked] if l.size > 0 => l.get(0)
      case _ => throw new IOException("Can't match " + xpath)
    }

  }

  /**
   * PREFIX and SUFFIX are UTF-8 bytes that write places around the body content.
   */
  val PREFIX =
    """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<w:document xmlns:o="urn:schemas-microsoft-com:office:office"
  xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships"
  xmlns:v="urn:schemas-microsoft-com:vml"
  xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"
  xmlns:w10="urn:schemas-microsoft-com:office:word"
  xmlns:wp="http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing">

<w:body>
""".getBytes ("UTF-8")

  val SUFFIX =
    """
</w:body>
</w:document>
""".getBytes("UTF-8")
}

  class FileBasedDocument
    extends FileBasedPart ("/word/document.xml", FileBasedDocument.ContentType) {

    import DOCConstants._

    val idGenerator = new IDGenerator
    private val subParts = new mutable.ListBuffer[Part]
    private val styles = new Styles
    // styles is registered now but changed later by add(SectionProperties), so output sees the
    // last body width set.
    subParts += styles

    // These run during construction and need subParts and styles to be initialised above them;
    // moved earlier, subParts would still be null.
    buildResources ()
    buildRelationships ()

    def add(xh:XMLHolder): Unit = {
      append (xh.xml().toString ())
    }

    def add(sp:SectionProperties): Unit =  {
      append (sp.xml.toString ())
      styles.setBodyWidth (sp.getBodyWidth)
    }

    /**
     * The first call stores "/word/media/image1.png" as a BinaryPart holding the PNG bytes encoded
     * in memory, and returns that path.
     */
    def storeImage(im:BufferedImage):String = {

      val imageName = "image" + idGenerator.getImageNo + ".png"
      val mimeType = "PNG"

      val fullPath = "/word/media/" + imageName
      val baos = new ByteArrayOutputStream
      ImageIO.write(im, mimeType, baos)
      subParts += new BinaryPart (fullPath, "image/png", baos.toByteArray)
      fullPath

    }

    // relationship targets are relative to "/word/", so that prefix is dropped
    def add(header:Header):String = {
      subParts += header
      // For the path "/word/header1.xml", dropping six characters leaves "header1.xml".
      addRelationship (new Relationship (TypeHeader, header.getName.substring (6)))
    }

    def add(footer:Footer):String = {
      subParts += footer
      addRelationship (new Relationship (TypeFooter, footer.getName.substring (6)))
    }

    def output(os:OutputStream):Unit = {

      val pkg = new Package
      val master = pkg.getRelationships
      // Package-level targets carry no leading slash; "word/document.xml" names this part.
      master.addRelationship (new Relationship (TypeOfficeDocument, "word/document.xml"))
      master.addRelationship (new Relationship (TypeApp, "docProps/app.xml"))
      master.addRelationship (new Relationship (TypeCore, "docProps/core.xml"))

      pkg.addPart (this)

      subParts.foreach( part =>  pkg.addPart(part))

      // ContentTypes is built from pkg only after every other part is in it.
      pkg.addPart(new ContentTypes (pkg))
      ZipWriter.write (pkg, os)

    }

    override def write(os:OutputStream):Unit = {

      import FileBasedDocument._

      os.write (PREFIX)
      super.write (os)
      os.write (SUFFIX)
    }

    def buildResources():Unit = {

      subParts +=
        new ResourcePart ("/docProps/app.xml", CTypeApp, "com/alvator/opc/doc/parts/docProps/app.xml")
      subParts +=
        new ResourcePart ("/docProps/core.xml", CTypeCore, "com/alvator/opc/doc/parts/docProps/core.xml")
      subParts +=
        new ResourcePart ("/word/fontTable.xml", CTypeFontTable, "com/alvator/opc/doc/parts/word/fontTable.xml")

    }

    def buildRelationships():Unit = {

      import FileBasedDocument.DocRels

      initRelationships ()
      // The context class loader finds DocRels; a missing resource fails require with
      // IllegalArgumentException.
      val cl = Thread.currentThread.getContextClassLoader
      val is = cl.getResourceAsStream (DocRels)
      require (is != null)
      m_Relationships.loadRelationships(is)

    }

  }
}
