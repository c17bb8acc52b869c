/*
 * Resolves a data source name to its schema and parameters after stripping a repository prefix.
 * Repository data files are read through a cache keyed by their last-modified time. When the
 * repository has no file, the lookup falls back to the data source manager. The Java-facing
 * accessors return null when no result is found.
 */
package com.alvator.ensemble

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.data2.{DataSchema, DataSourceManager, Parameter}
import com.alvator.ensemble.ds.DSUtil._
import com.alvator.repository.RMLRepository

import java.io.IOException
import scala.jdk.CollectionConverters._

object LoadSchema extends LoggingHelper2 {
  import java.util
  import java.util.concurrent.ConcurrentHashMap

  case class DSInfo(schema: DataSchema, params: util.List[Parameter])
  case class CachedSchema(ts: Long, info: Option[DSInfo])

  /**
   * Keyed by canonical name and backed by ConcurrentHashMap, so concurrent callers can read and
   * replace entries.
   */
  private val cache = (new ConcurrentHashMap[String, CachedSchema]).asScala

  def isValid(name: String): Boolean = getInfo(name).isDefined
  def getSchemaJ(name: String): DataSchema = getInfo(name).map(_.schema).orNull
  def getParametersJ(name: String): util.List[Parameter] = getInfo(name).map(_.params).orNull

  /**
   * A null name yields None without touching the repository.
   */
  def getInfo(rawName: String): Option[DSInfo] = Option(rawName).flatMap { _ =>
    val cName = canonicalName(rawName)
    try {
      val rr = Elixir.get(classOf[RMLRepository])
      rr.getFile(cName) match {
        case Some(fo) if fo.isData =>
          // reuse the cached entry only while the file is unchanged
          cache get cName match {
            case Some(cs) if cs.ts == fo.lastModified => cs.info
            case _ => log info s"loading schema+params into cache: $cName ${fo.lastModified}"
                      val ds = load(fo)
                      val cs2 = CachedSchema(fo.lastModified, Option(DSInfo(ds.getSchema, ds.getParameters)))
                      cache put (cName, cs2)
                      cs2.info
          }
        // Results from the manager are not cached and carry an empty parameter list.
        case None => Option(Elixir.get[DataSourceManager].getDataSource(null, cName)) map { ds =>
          log info s"Loaded $cName from DataSourceManager"
          DSInfo(ds.getSchema, util.Collections.emptyList[Parameter])
        }
        // Repository files that are not data files yield None.
        case _ => None
      }
    }
    catch {
      // Removing the entry forces a reload on the next successful lookup.
      case ex: IOException => log warn s"Unable to obtain $cName, ${ex.getMessage} "
                              cache remove cName
                              None
    }
  }

  /**
   * For example, "repository:a/b" becomes "a/b", and names without the prefix pass through
   * unchanged.
   */
  private def canonicalName(s: String) = s stripPrefix "repository:"
}
