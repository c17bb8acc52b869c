package com.alvator.odf.text

import scala.xml.Node

import com.alvator.odf.Content

class TextContent extends Content {
  val fonts =
        <office:font-face-decls>
        <style:font-face style:name="Arial" svg:font-family="Arial" style:font-family-generic="swiss" style:font-pitch="variable"/>
        <style:font-face style:name="Lucida Sans Unicode" svg:font-family="'Lucida Sans Unicode'" style:font-family-generic="system" style:font-pitch="variable"/>
        <style:font-face style:name="Tahoma" svg:font-family="Tahoma" style:font-family-generic="system" style:font-pitch="variable"/>
    </office:font-face-decls>

  val styles = <office:automatic-styles/>

  val officeBody = {
    <office:body>
      <office:text>
        <text:sequence-decls>
          <text:sequence-decl text:display-outline-level="0" text:name="Illustration"/>
          <text:sequence-decl text:display-outline-level="0" text:name="Table"/>
          <text:sequence-decl text:display-outline-level="0" text:name="Text"/>
          <text:sequence-decl text:display-outline-level="0" text:name="Drawing"/>
        </text:sequence-decls><text:p text:style-name="Standard">Hello World</text:p>
      </office:text>
    </office:body>
  }
  
  def contents(): List[Node] = fonts :: styles :: officeBody :: Nil
}
