/*
 * Describes a repository entry by its path, from which its name and path string are derived, plus
 * its type flags and content stream.
 */
package com.alvator.repository

import java.io.{IOException, InputStream}

import com.alvator.arch.Path

trait RMLFileObject extends Comparable[RMLFileObject] {
  def getPath: Path

  def getName: String = getPath.name

  def getPathString: String = getPath.toString

  def getRepository: RMLRepository

  def isFolder: Boolean

  def isData: Boolean

  def lastModified: Long

  @throws(classOf[IOException])
  def getInputStream: InputStream
}
