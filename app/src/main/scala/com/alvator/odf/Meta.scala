package com.alvator.odf

import Document.now
import com.alvator.arch.Path

import scala.xml.Node

class Meta extends XmlPart(Path("/meta.xml")) {
  def body: Node =
    <office:document-meta xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
                          xmlns:xlink="http://www.w3.org/1999/xlink"
                          xmlns:dc="http://purl.org/dc/elements/1.1/"
                          xmlns:meta="urn:oasis:names:tc:opendocument:xmlns:meta:1.0"
                          xmlns:ooo="http://openoffice.org/2004/office"
                          xmlns:grddl="http://www.w3.org/2003/g/data-view#"
                          office:version="1.2">
      <office:meta>
        <meta:creation-date>{now}</meta:creation-date>
        <meta:document-statistic meta:non-whitespace-character-count="0"
                                     meta:character-count="0"
                                     meta:word-count="0"
                                     meta:paragraph-count="0"
                                     meta:page-count="0"
                                     meta:object-count="0"
                                     meta:image-count="0"
                                     meta:table-count="0"/>
        <dc:date>{now}</dc:date>
        <meta:editing-duration>PT0S</meta:editing-duration>
        <meta:editing-cycles>1</meta:editing-cycles>
        <meta:generator>{"Elixir Repertoire " + Document.BuildId}</meta:generator>
      </office:meta>
    </office:document-meta>
}
