package com.alvator.odf

import scala.collection.mutable.HashSet
import scala.xml.Node

case class FontDeclaration(name: String, generic: String, fixed: Boolean) {
  def xml(): Node = {
    val family = if (name.indexOf(" ") >= 0) "'" + name + "'" else name
    <style:font-face style:font-pitch={if (fixed) "fixed" else "variable"} 
              style:font-family-generic={generic} 
              svg:font-family={family} 
              style:name={name}/>
  }
}

class FontManager {

  val fonts = new HashSet[FontDeclaration]
  
  fonts += FontDeclaration("Arial", "swiss", false)
  fonts += FontDeclaration("Lucida Sans Unicode", "system", false)
  fonts += FontDeclaration("Tahoma", "system", false)
  fonts += FontDeclaration("Courier New", "modern", true)
  fonts += FontDeclaration("Times New Roman", "roman", false)
  
  def add(fd: FontDeclaration) = fonts += fd

  def xml(): Node = {
        <office:font-face-decls>
      {fonts.map(_.xml()).toList}
    </office:font-face-decls>
  }
}
