/*
 * Decides whether a JDBC schema name is skipped, matching it in full against regexes from the
 * elixir.data.jdbc.ignore-schema config list.
 */
package com.alvator.data2

import java.util.regex.Pattern

import com.alvator.arch.Elixir
import com.typesafe.config._

import scala.util.Try
import scala.jdk.CollectionConverters._

object IgnoreJDBCSchema {
  val config = Elixir.get(classOf[Config])
  val ignoreList = config.getStringList("elixir.data.jdbc.ignore-schema").asScala.toList

  def ignore (maybeName: String): Boolean = {
    // A null name is never ignored.
    Option(maybeName).map(elem => ignorePatterns.exists ( p => p.matcher(elem).matches ) ).getOrElse(false)
  }

  /**
   * Entries that fail to compile are silently dropped.
   */
  val ignorePatterns = ignoreList.flatMap( s => Try(Pattern.compile(s)).toOption )
}
