/*
 * Reads each entry under the elixir.datasource config block, loads its data source and definition
 * classes through the thread's context class loader, and exposes the results as lists plus lookup
 * maps by class and by type name. Everything is built once, on first access to any of these
 * values.
 */
package com.alvator.data2.datasource

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.Elixir
import com.alvator.arch.SystemConfig
import com.alvator.data2.IDataSource
import com.typesafe.config.Config
import scala.jdk.CollectionConverters._

object DataSourceRegistry extends LoggingHelper2 {
  /**
   * Uses the config held by SystemConfig when Elixir returns one, otherwise asks Elixir for a
   * Config directly.
   */
  private lazy val config = Option(Elixir.get(classOf[SystemConfig])).map(_.config).getOrElse(Elixir.get(classOf[Config]))

  case class DSInfo(dsClass: Class[_ <: IDataSource], dsDef: Class[_ <: DataSourceDefinition], dsType: String)

  lazy val AllDataSources: List[DSInfo] = buildDSInfo()

  lazy val UserDataSources: List[DSInfo] = AllDataSources

  lazy val AllInfoByClass: Map[Class[_], DSInfo] = AllDataSources.map(i => i.dsClass -> i).toMap

  /**
   * If two entries share a name, toMap keeps the later one.
   */
  lazy val AllInfoByTypeName: Map[String, DSInfo] = AllDataSources.map(i => i.dsType -> i).toMap

  def getDefinition(name: String): Option[Class[_ <: DataSourceDefinition]] = AllInfoByTypeName.get(name).map(_.dsDef)

  def isDefined(name: String): Boolean = AllInfoByTypeName.contains(name)

  /**
   * Returns null instead of None for an unknown name.
   */
  def getDefinitionJ(name: String): Class[_ <: DataSourceDefinition] = getDefinition(name).orNull

  private def buildDSInfo(): List[DSInfo] = {
    val cl = Thread.currentThread().getContextClassLoader()
    val dsConfig = config.getConfig("elixir.datasource")
    val keys = config.getObject("elixir.datasource").keySet().asScala.toList

    keys.flatMap { key =>
      // These reads sit outside the try, so a missing key aborts the whole build instead of
      // skipping one entry.
      val name = dsConfig.getString(s"$key.name")
      val className = dsConfig.getString(s"$key.ds")
      val defName = dsConfig.getString(s"$key.definition")
      try {
        val cls = cl.loadClass(className)
        val dsDef = cl.loadClass(defName)
        Some(DSInfo(cls.asInstanceOf[Class[_ <: IDataSource]], dsDef.asInstanceOf[Class[_ <: DataSourceDefinition]], name))
      } catch {
        case ex: Exception =>
          // A class that fails to load is logged and its entry dropped.
          log.error(s"Can't load class: ${className}: ${ex}")
          None
      }
    }
  }
}
