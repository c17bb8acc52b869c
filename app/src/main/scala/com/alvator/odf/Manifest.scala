package com.alvator.odf

import com.alvator.arch.Path

import scala.collection.mutable.ListBuffer
import scala.xml.Node

class Manifest extends XmlPart(Path("/META-INF/manifest.xml")) {
  case class FileEntry(mimeType: String, fullPath: String)

  val fileEntries = new ListBuffer[FileEntry]

  def add(mimeType: String, fullPath: String) = fileEntries += FileEntry(mimeType, fullPath)
  // OpenDocument media types also carry the manifest version attribute
  def body: Node =
    <manifest:manifest xmlns:manifest="urn:oasis:names:tc:opendocument:xmlns:manifest:1.0" manifest:version="1.2">
      {for(fe <- fileEntries) yield if(fe.mimeType.startsWith("application/vnd.oasis.opendocument"))
      <manifest:file-entry manifest:version="1.2" manifest:full-path={fe.fullPath} manifest:media-type={fe.mimeType}/>
    else
      <manifest:file-entry manifest:full-path={fe.fullPath} manifest:media-type={fe.mimeType}/>}
    </manifest:manifest>
}
