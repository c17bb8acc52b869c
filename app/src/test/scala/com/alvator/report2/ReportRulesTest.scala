/*
 * Checks single rules beneath the report jobs, each by calling the class concerned directly. The
 * rules are barcode check digits, font ids across a glint write and read-back, arrowhead colours,
 * a double stroke, layout of unlinked elements, attribute copying, SVG to JPEG conversion and the
 * image cleaner. No test depends on another's state.
 */
package com.alvator.report2

import java.awt.{Color, Rectangle, Shape, Stroke}
import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}

import com.dragontechnology.barcode.BarcodeException

import com.alvator.barcode.strategy.{EAN13, EAN8, UPCA}
import com.alvator.glint.{Font, GlintInput, GlintOutput, IGlint}
import com.alvator.glint.g2d.DoubleStroke
import com.alvator.graphics.{BorderStyle, GLine, ILineDrawable}
import com.alvator.jdom.Element
import com.alvator.report2.logical.layout.LayoutSequencer
import com.alvator.report2.logical.model.{Fragment, LogicalModelElement, Rectangle => LRect}
import com.alvator.svg.{ElxSVGFactory, SVGToImage}
import com.alvator.report2.processor.ImageCleaner
import com.alvator.report2.raw.model.{CheckBox, Image, MapElement, SVG, RawModelElement, Rectangle => RRect}

/** Rules the report jobs rest on: barcode check digits, glint resource ids. */
class ReportRulesTest extends munit.FunSuite {

  test("EAN and UPC strategies add the check digit and reject a wrong one") {
    // For 400638133393 the EAN-13 weights 1,3,1,3 from the left give 4+0+0+18+3+24+1+9+3+9+9+9 =
    // 89, so the check digit is 10 - 9 = 1. centerText is the twelve digits after the first, with
    // the check digit last.
    assertEquals(new EAN13().encode("400638133393", true).centerText, "006381333931")
    // A 13-digit code ending in 2 instead of the correct 1 is rejected, not corrected.
    intercept[BarcodeException](new EAN13().encode("4006381333932", true))
    // For 03600029145 the UPC-A weights 3,1,3 from the left sum to 58, so the check digit shown as
    // the right-hand text is 2.
    assertEquals(new UPCA().encode("03600029145", true).rightText, "2")
    // For 9638507 the EAN-8 weights 3,1 give 27+6+9+8+15+0+21 = 86, so the check digit is 4 and
    // centerText holds all eight digits.
    assertEquals(new EAN8().encode("9638507", true).centerText, "96385074")
    // a code of the wrong length is refused rather than drawn
    intercept[BarcodeException](new EAN8().encode("12345", true))
  }

  test("fonts defined in a glint stream keep their ids when read back, AWT and derived fonts included") {
    val out = new ByteArrayOutputStream
    val g = new GlintOutput(out)
    g.init(11906, 16838, 1)
    val awt = g.defineFont(new Font.AWTFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 12)))
    val serif = g.defineFont(Font.newInstance("Serif", Font.ITALIC, 200))
    val derived = g.defineFont(Font.newInstance(g.getFont(serif), Font.BOLD, 300))
    val copy = new GlintOutput(new ByteArrayOutputStream)
    // Reading the stream into a second GlintOutput replays the font definitions there, so the ids
    // returned by the first writer are looked up in copy.
    GlintInput.read(new ByteArrayInputStream(out.toByteArray), true, copy)
    def desc(id: IGlint.FontId) = { val f = copy.getFont(id); (f.getName, f.getStyle, f.getSize) }
    // The 12-point AWT font reads back with size 240, twenty times its point size, and keeps its
    // name and style.
    assertEquals(desc(awt), ("SansSerif", Font.BOLD, 240))
    assertEquals(desc(serif), ("Serif", Font.ITALIC, 200))
    // The derived font keeps the family of the Serif font it came from but takes the new style and
    // size.
    assertEquals(desc(derived), ("Serif", Font.BOLD, 300))
  }

  test("each arrowhead of a line takes the colour set for its own end") {
    val line = new GLine
    line.setLine(0, 0, 100, 0)
    line.setLineStyle(BorderStyle.NONE)
    line.setArrowStyle1(GLine.ARROW); line.setArrowStyle2(GLine.ARROW)
    line.setArrow1Color(Color.red); line.setArrow2Color(Color.blue)
    // fill records the colour set most recently, so the list shows which colour was current when
    // each arrowhead was filled, in drawing order.
    var colour: Color = null
    var filled = List.empty[Color]
    line.draw(new ILineDrawable {
      def setColor(c: Color) = colour = c
      def draw(s: Shape) = ()
      def fill(s: Shape) = filled :+= colour
      def setStroke(s: Stroke) = ()
    })
    assertEquals(filled, List(Color.red, Color.blue))
  }

  test("drawing a rectangle with the double stroke leaves the caller's rectangle as it was") {
    val g = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics()
    g.setStroke(new DoubleStroke(9))
    val rect = new Rectangle(20, 20, 50, 40)
    g.draw(rect)
    g.dispose()
    // java.awt.Rectangle compares by value, so this fails if the stroke altered the rectangle
    // passed to draw.
    assertEquals(rect, new Rectangle(20, 20, 50, 40))
  }

  test("layout leaves an element without a logical output where it is, below a linked one") {
    // A raw rectangle 1000 wide and 100 high at the given top, named after that top.
    def raw(top: Int) = { val r = new RRect; r.setName(s"r$top"); r.setLeft(0); r.setTop(top); r.setWidth(1000); r.setHeight(100); r }
    val (above, below) = (new LRect, new LRect)
    above.setRaw(raw(0)); below.setRaw(raw(200)); below.setTop(200)
    val holder = new Fragment
    holder.addLogicalElement(above); holder.addLogicalElement(below)
    // Only the upper rectangle is mapped to its logical element; the lower one has no logical
    // output and must keep its top of 200.
    val map = new java.util.HashMap[RawModelElement, LogicalModelElement]
    map.put(above.getRaw, above)
    LayoutSequencer.layout(holder, map)
    assertEquals(below.getTop, 200)
  }

  test("image, map, SVG and check box elements copy their attributes with the load-error flag") {
    val img = new Element("image"); val image = new Image; image.setURL("a.png"); image.copyAttrs(img)
    // An image with only a URL set reports load-error No, a MapElement after setLoadError(true)
    // reports Yes, and fresh SVG and CheckBox elements report No.
    assertEquals((img.getAttributeValue("url"), img.getAttributeValue("load-error")), ("a.png", "No"))
    val map = new Element("map"); val m = new MapElement; m.setLoadError(true); m.copyAttrs(map)
    assertEquals(map.getAttributeValue("load-error"), "Yes")
    val svg = new Element("svg"); new SVG().copyAttrs(svg)
    val box = new Element("check-box"); new CheckBox().copyAttrs(box)
    assertEquals((svg.getAttributeValue("load-error"), box.getAttributeValue("load-error")), ("No", "No"))
  }

  test("an SVG document is written as a JPEG to the file the caller gives") {
    val dir = java.nio.file.Files.createTempDirectory("svg2jpeg")
    val svg = dir.resolve("box.svg")
    java.nio.file.Files.writeString(svg, """<svg xmlns="http://www.w3.org/2000/svg" width="40" height="30"><rect width="20" height="10" fill="red"/></svg>""")
    val jpeg = dir.resolve("box.jpg").toFile
    SVGToImage.toJpeg(ElxSVGFactory.buildFromURI(svg.toUri.toString), jpeg)
    val img = javax.imageio.ImageIO.read(jpeg)
    // The JPEG takes the SVG's declared 40 by 30 size, not the 20 by 10 size of the rectangle
    // inside it.
    assertEquals((img.getWidth, img.getHeight), (40, 30))
  }

  test("the image cleaner moves a picture into a URL control source and leaves an image without one as it is") {
    val cleaner = new ImageCleaner
    val pic = new Element("image", RenderConstants.NS_RML)
    pic.setAttribute("picture", "a.png")
    cleaner.processElement(pic)
    // The picture attribute is removed and its value becomes the url of a new control-source
    // child; an image without a picture attribute gains no children.
    assertEquals((pic.getAttributeValue("picture"), pic.getChild("control-source").getAttributeValue("url")), (null, "a.png"))
    val bare = new Element("image", RenderConstants.NS_RML)
    cleaner.processElement(bare)
    assertEquals(bare.getChildren.size, 0)
  }
}
