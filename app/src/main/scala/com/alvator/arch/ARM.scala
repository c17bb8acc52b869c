package com.alvator.arch

import scala.language.implicitConversions
import scala.language.reflectiveCalls
import scala.reflect.Selectable.reflectiveSelectable

/**
 * Automatic resource management: resources handed to `manage` inside `ARM.run` are closed when the
 * block ends, however it ends, the last managed first.
 */
class ARM {
  private var resources: List[() => Unit] = Nil

  def manage[T <: { def close(): Unit }](resource: T): T = {
    resources = (() => ARM.close(resource)) :: resources
    resource
  }

  private[arch] def closeAll(): Unit = {
    var first: Option[Throwable] = None
    resources.foreach { close =>
      try close()
      catch { case t: Throwable => if (first.isEmpty) first = Some(t) }
    }
    resources = Nil
    first.foreach(throw _)
  }
}

object ARM {
  def run[T](fn: ARM => T): T = {
    val arm = new ARM
    var failed = false
    try fn(arm)
    catch {
      case t: Throwable =>
        failed = true
        // The block's own failure wins over any failure to close.
        try arm.closeAll() catch { case c: Throwable => t.addSuppressed(c) }
        throw t
    } finally {
      if (!failed) arm.closeAll()
    }
  }

  /**
   * As run, for a block giving an Option: a failure, of the block or of closing, is logged to the
   * given logger and gives None.
   */
  def runOpt[T](fn: ARM => Option[T])(logger: LoggingHelper): Option[T] =
    try run(fn)
    catch {
      case ex: Exception =>
        logger.log.error(s"ARM: $ex", ex)
        None
    }

  private def close(resource: { def close(): Unit }): Unit = resource match {
    case c: AutoCloseable => c.close()
    case other            => other.close()
  }

  /** With an ARM in implicit scope, `x.manage` hands x to it. */
  implicit class Manageable[T <: { def close(): Unit }](resource: T) {
    def manage(implicit arm: ARM): T = arm.manage(resource)
  }
}
