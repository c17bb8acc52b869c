/*
 * Masks the password in a MongoDB connection string for display; input without the user:password@
 * shape is returned unchanged.
 */
package com.alvator.mongodb

import scala.util.matching.Regex

object ConnectionStringInfo {

  val ConnectionRegEx: Regex = "mongodb([^:]*):\\/\\/([^:]+):([^@]+)@(.*)".r

  // Masks the password part of a connection string
  def extractUsefulConnectionInfo(cs: String) : String = {
    cs match {
      case ConnectionRegEx(extra, user, _, remainder) => "mongodb" + extra + "://" + user + ":<masked>@" + remainder
      case _                                          => cs
    }
  }

}
