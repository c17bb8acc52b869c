/*
 * Waits on the event bus for the first Ready event of the configured system that is newer than
 * object initialisation, then prestarts the JDBC and MongoDB pools asynchronously, logging any
 * failure instead of throwing.
 */
package ambience.etl

import ambience.etl.jdbc.ConnectionPool
import ambience.etl.mongodb.{ConnectionPool => MongoConnectionPool}
import ambience.framework.EventBus
import ambience.module.KernelConstants.Ready
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global

object SetupPools extends LoggingHelper2 {
  /**
   * Captured once when the object is first accessed; filterNow drops events stamped at or before
   * it.
   */
  val now: Long = System.currentTimeMillis()
  lazy private val config: Config = Elixir.get[Config]
  lazy val systemId: String = config.getString("ambience.systemId")

  def filterNow(msg: EventBus.Message): Boolean = msg.when > now
  def filterSystemId(msg: EventBus.Message): Boolean = msg.systemId == systemId

  def apply(): Unit =
    EventBus.events(msg => filterNow(msg) && filterSystemId(msg) && msg.eventType == Ready, mapDepth = 100)
      .take(1)
      .mapEval(_ => Task(SetupPools.run()))
      .firstL
      .onErrorHandle(ex => log.error(s"setup pools failed ${ex.getMessage}"))
      .runAsyncAndForget

  def run(): Unit = {
    ConnectionPool.prestartPools()
    MongoConnectionPool.prestartPools()
  }
}
