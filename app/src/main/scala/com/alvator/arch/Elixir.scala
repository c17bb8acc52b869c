package com.alvator.arch

import scala.reflect.ClassTag

import com.alvator.arch.ioc.Container

/**
 * The program's one service container: every part asks it for its shared services by type.
 */
object Elixir {

  /** A service that has work to finish when the program stops. */
  trait OnShutdown {
    def onShutdown(): Unit
  }

  val container: Container = new Container()

  def get[K](implicit ct: ClassTag[K]): K = container.get[K]

  /** The service registered for cls, or null where there is none (the Java callers test for null). */
  def get[K](cls: Class[K]): K = container.getOpt[K](ClassTag(cls)).getOrElse(null.asInstanceOf[K])

  def getOpt[K](implicit ct: ClassTag[K]): Option[K] = container.getOpt[K]

  def register[K](implicit ct: ClassTag[K]): Unit = container.register[K]

  def register[K, V <: K](implicit kct: ClassTag[K], vct: ClassTag[V]): Unit = container.register[K, V]

  def register(cls: Class[_]): Unit = registerClass(cls)

  private def registerClass[K](cls: Class[K]): Unit = container.register[K](cls, cls: Class[_ <: K])

  def registerInstance[K](inst: K)(implicit ct: ClassTag[K]): Unit = container.register[K](inst)

  /** Runs onShutdown on every built service that has one. */
  def shutdown(): Unit =
    container.getAllBuilt(classOf[OnShutdown]).foreach(_.onShutdown())
}
