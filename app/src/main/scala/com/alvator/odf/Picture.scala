package com.alvator.odf

import java.awt.Rectangle
import java.io.OutputStream
import java.security.MessageDigest

import com.alvator.arch.{ByteUtil, Path}

import scala.xml.{Document => _, _}

class Picture(document: Document,
              rc: Rectangle,
              mimeType: String,
              data: Array[Byte])
  extends Part {
  val sha = {
    val sha1md = MessageDigest.getInstance("SHA1")
    sha1md.update(data)

    ByteUtil.toHex(sha1md.digest())
  }

  // register the picture only once per document
  if (document.parts.find(_.name == name).isEmpty) {
    document.parts += this
    document.manifest.add(mimeType, name)
  }

  override def path: Path =
    Path("/Picture/" + sha)

  override def write(os: OutputStream): Unit =
    os.write(data)

  def xml: Node =
    <draw:frame draw:z-index="0" draw:name={sha} svg:x={pt(rc.x)} svg:y={pt(rc.y)} svg:width={pt(rc.width - 20)} svg:height={pt(rc.height - 20)}>
       <draw:image xlink:href={name} xlink:type="simple" xlink:show="embed" xlink:actuate="onLoad"/>
     </draw:frame>

  def pt(i: Int): String = {
    (i / 20.0) + "pt"
  }
}
