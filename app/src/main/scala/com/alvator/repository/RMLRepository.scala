/*
 * Looks up entries by name; getFileJ gives null when absent.
 */
package com.alvator.repository

trait RMLRepository {
  def getFile(name: String): Option[RMLFileObject]

  def getFileJ(name: String): RMLFileObject = getFile(name).orNull
}
