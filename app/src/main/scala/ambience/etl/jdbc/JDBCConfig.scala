/*
 * Reads the JDBC connection-pool section of the system configuration once, when the object is
 * initialised, and builds a map from pool name to its properties and optional catalog, schema and
 * table patterns. Each entry under "definition" is either a string naming a file, loaded through
 * ConnectionPoolLoader, or a nested object flattened into dotted keys by build. Entries ending in
 * a pattern suffix are not pools; they supply the patterns of the pool named by their prefix.
 * prepareProperties later turns a property map into java.util.Properties, passing each value
 * through SecretsUtil.systemPrefixDecrypt.
 */
package ambience.etl.jdbc

import java.io.File
import java.util.Properties
import com.alvator.arch.*
import com.typesafe.config.*

import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success, Try}
import monix.eval.Task
import monix.reactive.Observable
import ambience.framework.SecretsUtil

object JDBCConfig extends LoggingHelper2:
  private val systemConfig: SystemConfig = Elixir.get[SystemConfig]
  private val jdbcPoolConfig             = systemConfig.config.getConfig("elixir.data.jdbc.connection-pool")

  val ConnectionPoolImplementation: String =
    jdbcPoolConfig.getString("implementation")

  sealed trait ConfigType
  final case class FileConfig(file: File)                              extends ConfigType
  final case class PropertiesConfig(properties: Map[String, String])  extends ConfigType
  case object UnknownConfig                                            extends ConfigType

  final case class PoolConfig(
    properties:        Map[String, String],
    optCatalogPattern: Option[String],
    optSchemaPattern:  Option[String],
    optTablePattern:   Option[String]
  )

  val ConnectionPoolMap: Map[String, PoolConfig] =
    val pool = jdbcPoolConfig.getConfig("definition")
    // keySet gives only the top-level names under definition, so each name is one pool or one
    // pattern setting.
    val set  = jdbcPoolConfig.getObject("definition").keySet.asScala

    set.flatMap: key =>
      if isReserved(key)
      then None
      else
        getConfigType(pool, key) match
          case FileConfig(file) =>
            // A missing path or a directory drops the pool with an error logged instead of failing
            // the whole map.
            if file.exists && file.isFile then
              val properties        = ConnectionPoolLoader.load(file)
              // An absent setting or a blank one such as "  " both become None.
              val optCatalogPattern = Try(pool.getString(s"$key-catalog-pattern")).toOption.flatMap(opts)
              val optSchemaPattern  = Try(pool.getString(s"$key-schema-pattern")).toOption.flatMap(opts)
              val optTablePattern   = Try(pool.getString(s"$key-table-pattern")).toOption.flatMap(opts)
              Some(key -> PoolConfig(properties, optCatalogPattern, optSchemaPattern, optTablePattern))
            else
              log.error(s"No connection-pool configuration file found for $key at ${file.getAbsolutePath}")
              None
          case PropertiesConfig(properties) =>
            val optCatalogPattern = Try(pool.getString(s"$key-catalog-pattern")).toOption.flatMap(opts)
            val optSchemaPattern  = Try(pool.getString(s"$key-schema-pattern")).toOption.flatMap(opts)
            val optTablePattern   = Try(pool.getString(s"$key-table-pattern")).toOption.flatMap(opts)
            Some(key -> PoolConfig(properties, optCatalogPattern, optSchemaPattern, optTablePattern))
          // A value that is neither a string nor an object leaves the pool out of the map without
          // a log entry.
          case UnknownConfig => None
    .toMap

  // A string value names a file to load; a nested object holds the properties inline
  def getConfigType(pool: Config, key: String): ConfigType =
    // getString fails on an object value, which sends nested definitions to the getConfig branch.
    Try(pool.getString(key)) match
      case Success(filename) => FileConfig(File(filename))
      case Failure(_)        =>
        Try(pool.getConfig(key)) match
          case Success(cfg) => PropertiesConfig(buildProperties(cfg))
          case Failure(_)   => UnknownConfig

  def buildProperties(cfg: Config): Map[String, String] =
    val props = mutable.HashMap[String, String]()
    build(props, "", cfg)
    props.toMap

  def build(props: mutable.HashMap[String, String], prefix: String, cfg: Config): Unit =
    val keys = cfg.entrySet.asScala.map(_.getKey).toList.sorted
    keys.foreach: key =>
      Try(cfg.getConfig(key)).toOption match
        case Some(value) => build(props, combine(prefix, key), value)
        // unwrapped yields the plain Java value, so a number 10 is stored as the string "10".
        case None        => props += combine(prefix, key) -> String.valueOf(cfg.getValue(key).unwrapped())

  def combine(prefix: String, suffix: String): String =
    // For example combine("", "user") is "user" and combine("dataSource", "user") is
    // "dataSource.user".
    if prefix.isEmpty then suffix else s"$prefix.$suffix"

  // Keys holding the pattern settings of a pool rather than a pool definition
  def isReserved(s: String): Boolean =
    s.endsWith("-catalog-pattern") || s.endsWith("-schema-pattern") || s.endsWith("-table-pattern")

  def opts(s: String): Option[String] =
    if s.trim.isEmpty then None else Some(s)

  def prepareProperties(in: Map[String, String]): Task[Properties] =
    // mapEval runs one lookup at a time in list order, and any failed lookup fails the whole Task.
    Observable.fromIterable(in.toList).mapEval(prepareProperty).toListL.map: list =>
      val props = new Properties
      list.foreach: (k, v) =>
        props.setProperty(k, v)
      props

  def prepareProperty(kv: (String, String)): Task[(String, String)] =
    SecretsUtil.systemPrefixDecrypt(kv._2, false).map(v => kv._1 -> v)
