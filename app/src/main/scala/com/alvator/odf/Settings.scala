package com.alvator.odf

import com.alvator.arch.Path

import scala.xml._

class Settings extends XmlPart(Path("/settings.xml")) {
  def body: Node =
    <office:document-settings
        xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
        xmlns:xlink="http://www.w3.org/1999/xlink"
        xmlns:config="urn:oasis:names:tc:opendocument:xmlns:config:1.0"
        xmlns:ooo="http://openoffice.org/2004/office"
        office:version="1.2">
      <office:settings>
      </office:settings>
    </office:document-settings>
}
