/*
 * Sets up the services under test lazily, registering each in Elixir the first time it is read.
 * The values form a chain: config needs the two temp directories, sysConfig needs config, mongoDB
 * needs sysConfig, and runInfo needs mongoDB. Reading a later value therefore builds and registers
 * every earlier one in that order.
 */
package com.alvator

import java.io.File
import java.nio.file.Files

import scala.jdk.CollectionConverters._

import com.alvator.arch.{CustomSysConfig, DefaultLogging, Elixir, SystemConfig}
import com.alvator.arch.info.{RunInfo, RunMode}
import com.alvator.mongodb.{DefaultMongoDB, MongoDB, MongoDBRunInfo}
import com.alvator.testkit.MongoStandIn
import com.typesafe.config.{Config, ConfigFactory}
import org.apache.commons.io.FileUtils

/**
 * The services the com.alvator code looks up in Elixir, set up once per test JVM: settings come from
 * system properties through ConfigFactory.load(), so the CLI mains registering ConfigFactory.load()
 * themselves find the same config.
 */
object TestEnv {
  lazy val codexRoot: File = tempDir("codex-root")
  lazy val codexTemp: File = tempDir("codex-temp")

  private def tempDir(prefix: String): File = {
    val dir = Files.createTempDirectory(prefix).toFile
    // The directory is deleted at JVM exit, so files stay in place across every test of the run.
    sys.addShutdownHook(FileUtils.deleteDirectory(dir))
    dir
  }

  lazy val config: Config = {
    DefaultLogging.init()
    val settings = MongoStandIn.shared.mongoConfig("alvator-test").entrySet.asScala.map(e => e.getKey -> e.getValue.unwrapped.toString).toMap ++ Map(
      "elixir.codex.memory.root"             -> codexRoot.getPath,
      "elixir.codex.memory.temp"             -> codexTemp.getPath,
      "elixir.logging.mongo-appender.enabled" -> "true",
      "elixir.logging.mongo-appender.level"  -> "INFO")
    // The settings become system properties, which ConfigFactory.load() lays over the file config.
    settings.foreach { case (k, v) => System.setProperty(k, v) }
    // Without clearing the caches, a config loaded earlier in this JVM would be returned without
    // the properties just set.
    ConfigFactory.invalidateCaches()
    val c = ConfigFactory.load()
    Elixir.registerInstance[Config](c)
    c
  }

  lazy val sysConfig: SystemConfig = {
    val s = CustomSysConfig(config)
    Elixir.registerInstance[SystemConfig](s)
    s
  }

  lazy val mongoDB: MongoDB = {
    val m = new DefaultMongoDB(sysConfig)
    Elixir.registerInstance[MongoDB](m)
    m
  }

  lazy val runInfo: RunInfo = {
    val r = new MongoDBRunInfo(mongoDB, RunMode("test"))
    Elixir.registerInstance[RunInfo](r)
    r
  }
}
