/*
 * Prepares task storage by resolving the CodexDB on first use, exposing Tasks that fetch four
 * named collections, and creating ascending single-field indexes on them. Each init method creates
 * its indexes one after another, and runOnce chains all four inits in a fixed order.
 */
package ambience.task

import com.alvator.codex.{CodexCollection, CodexDB, CodexIndex}

import com.alvator.arch.Elixir

import monix.eval.Task

object Collections:
  import CodexIndex.*

  /**
   * Evaluated on first access, so the Elixir lookup happens only when a collection Task is first
   * built.
   */
  lazy val codexDB: CodexDB      = Elixir.get[CodexDB]

  lazy val containerCltnT: Task[CodexCollection] = codexDB getCodexCollection "Task-Lists"
  lazy val contentsCltnT: Task[CodexCollection]  = codexDB getCodexCollection "Task-Contents"
  lazy val commentsCltnT: Task[CodexCollection]  = codexDB getCodexCollection "Task-Comments"
  lazy val logsCltnT: Task[CodexCollection]      = codexDB getCodexCollection "Task-Logs"

  // The container collection needs no indexes
  def initContainers(): Task[Unit] =
    Task.unit
    
  /**
   * Each index is created after the previous one completes, and a failure skips the indexes after
   * it.
   */
  def initContents(): Task[Unit] =
    for
      contentsCltn <- contentsCltnT
      _            <- contentsCltn createIndexT Ascending("containerId")
      _            <- contentsCltn createIndexT Ascending("parentId")
      _            <- contentsCltn createIndexT Ascending("assignedTo")
      _            <- contentsCltn createIndexT Ascending("status")
    yield ()

  def initComments(): Task[Unit] =
    for
      commentsCltn <- commentsCltnT
      _            <- commentsCltn createIndexT Ascending("partId")
      _            <- commentsCltn createIndexT Ascending("who")
      _            <- commentsCltn createIndexT Ascending("when")
    yield ()
    
  def initLogs(): Task[Unit] =
    for
      logsCltn <- logsCltnT
      _        <- logsCltn createIndexT Ascending("containerId") 
      _        <- logsCltn createIndexT Ascending("who")
      _        <- logsCltn createIndexT Ascending("ymd")
    yield ()

  /**
   * uncancelable keeps a started run from stopping between index creations, and memoize lets later
   * runs reuse the first run's outcome.
   */
  val runOnce: Task[Unit] =
    (for
      _ <- initContainers()
      _ <- initContents()
      _ <- initComments()
      _ <- initLogs()
    yield ()).uncancelable.memoize
