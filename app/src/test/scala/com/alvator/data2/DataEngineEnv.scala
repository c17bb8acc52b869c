package com.alvator.data2

import java.io.{ByteArrayInputStream, File}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.sql.{Connection, DriverManager}

import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

import com.typesafe.config.{Config, ConfigFactory}

import com.alvator.arch.{CustomSysConfig, Elixir, SystemConfig}
import com.alvator.ensemble.ds.DSUtil

/**
 * What the data engine tests share: a config whose writable folder is a temp folder, the services
 * the engine asks Elixir for, definition loading and a collecting listener.
 */
object DataEngineEnv {
  val dir: File = Files.createTempDirectory("data-engine").toFile.getCanonicalFile

  /** Each H2 pool name is an in-memory database of that name. */
  object H2Pools extends ambience.api.JDBCConnectionPools {
    def getConnectionJ(path: String): Connection = DriverManager.getConnection(s"jdbc:h2:mem:$path;DB_CLOSE_DELAY=-1")
  }

  lazy val init: Unit = {
    val config: Config = ConfigFactory
      .parseString(s"""elixir.data.ds.writable = ["${dir.getPath.replace("\\", "/")}"]""")
      .withFallback(ConfigFactory.load())
    register[Config](config)
    register[SystemConfig](CustomSysConfig(config))
    register[DataSourceManager](new DataSourceManager {
      def getDataSource(context: DataSourceManager, name: String): IDataSource = null
    })
    register[ambience.api.JDBCConnectionPools](H2Pools)
  }

  /** Other test classes share the container, so a service already there is kept. */
  def register[K: ClassTag](service: => K): Unit =
    if (Elixir.getOpt[K].isEmpty) Elixir.registerInstance[K](service)

  def file(name: String): File = new File(dir, name)

  /** Loads a ds:datasource definition the way a .ds file is read. */
  def load(xml: String): IDataSource = {
    init
    DSUtil.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
  }

  def definition(name: String, tpe: String, columns: Seq[(String, String)], body: String): String =
    s"""<ds:datasource xmlns:ds="http://www.alvator.com/DataSource" name="$name" type="$tpe">
       |  <ds:schema case-sensitive="Yes">${columns.map((n, t) => s"""<ds:column name="$n" type="$t"/>""").mkString}</ds:schema>
       |  $body
       |</ds:datasource>""".stripMargin

  /** Collects what a push sends, record values as lists. */
  class Collector extends DataListener {
    var started, ended = 0
    val records = ListBuffer[List[AnyRef]]()
    def startData(ds: IDataSource): Unit = started += 1
    def startGroup(group: DataGroup): Unit = ()
    def processRecord(record: DataRecord): Boolean = { records += record.getData.toList; true }
    def endGroup(group: DataGroup): Unit = ()
    def endData(ds: IDataSource): Unit = ended += 1
  }

  def push(ds: IDataSource, params: Map[String, String] = Map.empty): List[List[AnyRef]] = {
    val cxt = new DefaultPushContext
    params.foreach((k, v) => cxt.setParameter(k, v))
    val c = new Collector
    ds.pushTo(cxt, c)
    assert(c.started == 1 && c.ended == 1, s"startData ${c.started}, endData ${c.ended}")
    c.records.toList
  }
}
