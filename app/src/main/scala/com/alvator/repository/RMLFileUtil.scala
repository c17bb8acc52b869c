/*
 * Helpers for repository entries and path strings: testing parent and child by path prefix,
 * reading an entry's stream whole as bytes or text, and splitting or replacing extensions.
 */
package com.alvator.repository

import com.alvator.arch._

object RMLFileUtil {

  def isParentChild(parent: RMLFileObject, child: RMLFileObject): Boolean =
    // The added "/" keeps "a/bc" from counting as a child of "a/b".
    child.getPathString startsWith (parent.getPathString + "/")

  @throws(classOf[java.io.IOException])
  def getBytes(fo: RMLFileObject): Array[Byte] =
    ARM run { arm =>
      val is = arm manage fo.getInputStream
      is.contents
    }

  @throws(classOf[java.io.IOException])
  def getString(fo: RMLFileObject): String = ARM run { arm =>
    val is = arm manage fo.getInputStream
    is.text
  }

  def getLastPath(path: String) =
    Option(path) match {
      case Some(_) =>
        val idx = path.lastIndexOf('/')
        if (idx >= 0) path.substring(idx + 1)
        else path
      case None => ""
    }

  def getNameWithoutExtension(f: String) = {
    val idx = f.lastIndexOf('.')
    // Because idx must be above zero, ".profile" stays whole and has no extension.
    if (idx > 0) f.substring(0, idx)
    else f
  }

  def getExtension(path: String) = {
    val idx = path.lastIndexOf('.')
    if (idx > 0) path.substring(idx + 1)
    else ""
  }

  def setExtension(filename: String, ext: String) = {
    val buff = getNameWithoutExtension(filename)
    // For "x.txt", both "csv" and ".csv" give "x.csv", and an empty ext gives "x".
    if (ext startsWith ".") buff + ext
    else if (ext.length > 0) buff + '.' + ext
    else buff
  }
}
