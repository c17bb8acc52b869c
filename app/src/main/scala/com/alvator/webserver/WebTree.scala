package com.alvator.webserver

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.alvator.webserver.I18N.Language

/**
 * The web content pages are built from, by path below the web root ("module/_index.html").
 */
trait WebTree {
  def exists(name: String): Boolean
  def content(name: String, language: Language): Option[String]
}

/**
 * The web tree of the files under a directory. Content comes from the most specific language
 * variant of the file that exists (see I18NFile), read as UTF-8.
 */
class DirectoryWebTree(root: File) extends WebTree {
  def exists(name: String): Boolean = new File(root, name).isFile

  def content(name: String, language: Language): Option[String] =
    I18NFile(name, language).map(new File(root, _)).find(_.isFile)
      .map(file => new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
}
