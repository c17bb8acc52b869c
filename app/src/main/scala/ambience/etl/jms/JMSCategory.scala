/*
 * Builds the JMS step category: it registers the topic reader and writer builders and loads named
 * JMS servers from the `ambience.jms` config section when the object is first initialized. Each
 * server's connection factory is looked up through JNDI, and its password is passed through
 * `Crypt` before use. Callers then get factories or fresh topic connections by server name.
 */
package ambience.etl.jms

import javax.jms.{TopicConnection, TopicConnectionFactory}
import javax.naming.InitialContext
import scala.util.{Failure, Success, Try}

import com.alvator.arch.{Crypt, Elixir, LogMessage, LoggingHelper2}
import com.typesafe.config.Config
import monix.execution.Scheduler

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}

object JMSCategory extends ETLNodeCategory with LoggingHelper2 {

  /**
   * This is a single-thread scheduler shared by every `Logger` instance, so JMS log writes run off
   * the caller's thread.
   */
  private lazy val loggerIO = Scheduler.cached("JMS-Logger", 1, 1)

  class Logger(cxt: Builder.Context) {
    lazy val io = loggerIO
    def log(msg: LogMessage): Unit = cxt.logT(msg).runAsyncAndForget(io)
  }

  final case class Server(name: String, connectionFactory: TopicConnectionFactory, user: String, password: String)

  lazy val all: List[Builder] = List(
    JMSTopicReader,
    JMSTopicWriter
  )

  lazy val definition = ETLStepCategory("Category.jms", all.map(_.stepType))

  /**
   * This is a strict val, so the servers are loaded once, during object initialization.
   */
  private val servers = loadServers

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("jms-etl")
  }

  def getAvailableServers(): Set[String] = servers.keySet

  /**
   * Each call opens a new connection. An unknown name is logged and yields `None`.
   */
  def getTopicConnection(name: String): Option[TopicConnection] =
    servers.get(name) match {
      case Some(server) =>
        Some(server.connectionFactory.createTopicConnection(server.user, server.password))
      case None =>
        log.warn(s"JMS server $name not found")
        None
    }

  def getConnectionFactory(name: String): Option[TopicConnectionFactory] = servers.get(name).map(_.connectionFactory)

  def loadServers: Map[String, Server] = {
    import scala.jdk.CollectionConverters._

    val config = Elixir.get[Config]
    val root   = config.getConfig("ambience.jms")

    // Every child key is treated as a server. If `b` lacks `user`, only the other keys are kept
    // and `b` is logged.
    config.getObject("ambience.jms").keySet.asScala.flatMap { key =>
      Try(buildServer(key, root.getConfig(key))) match {
        case Success(server) => Some(key -> server)
        case Failure(ex)     =>
          log.error(s"Can't build JMS Connection Factory for $key: $ex")
          None
      }
    }.toMap
  }

  def buildServer(key: String, config: Config): Server = {
    val factoryName = config.getString("factory")
    val user        = config.getString("user")
    val password    = Crypt.encPrefixDecrypt(config.getString("password"))
    val ctx         = new InitialContext()
    // A failed JNDI lookup or cast throws here, and the `Try` in `loadServers` catches it.
    Server(key, ctx.lookup(factoryName).asInstanceOf[TopicConnectionFactory], user, password)
  }
}
