/*
 * Keeps a local clone of a repository branch in step with its remote, and publishes local changes,
 * by running git as external processes. updateIfNecessary clones when the local store is missing,
 * and otherwise force-checks-out and pulls, answering whether the branch's commit moved.
 * addCommitAndPush stages everything, commits only when the index differs from HEAD, then pushes
 * the branch to origin. Its git output is kept in memory and logged only on failure.
 */
package ambience
package repository
package git

import com.alvator.arch.LoggingHelper2

import java.io.{File}

import scala.sys.process.Process

object GitLogic extends LoggingHelper2 {
  def init(): Unit = {
    log.info("Init")
    try {
      Process("git config --global push.autoSetupRemote true").!(IdLogger("init", ConsoleProcLogger))
    } catch {
      case ex =>
        log.error("Cannot configure git: " + ex)
      // ignore
    }
  }

  def updateIfNecessary(rb: RepoBranch): Boolean = {
    // With an empty repository value nothing is cloned or pulled, and the result is false.
    if(rb.repo.value.nonEmpty) {
      val store = LocalStorage.getLocation(rb)
      if (store.exists) {
        updateIfNecessary(rb, store)
      } else {
        clone(rb, store)
      }
    } else false
  }

  def addCommitAndPush(rb: RepoBranch, msg: String): Boolean = {
    val logger = new LocalLogger
    val root = LocalStorage.getRepositoryRoot(rb)
    if(0 == Process(s"""git -C "$root" add .""").!(IdLogger("add", logger))) {
      // diff-index --quiet exits 0 when the staged tree matches HEAD, so a non-zero code means
      // there is something to commit.
      val c = Process(s"""git -C "$root" diff-index --quiet HEAD""").!(IdLogger("diff-index", logger))
      if(0 != c)
      {
        if(0 == Process(s"""git -C "$root" commit -m "${safe(msg)}"""").!(IdLogger("commit", logger))) {
          val c = Process(s"""git -C "$root" push origin "${safe(rb.branch.value)}"""").!(IdLogger("push origin", logger))
          if(0 != c ) log.warn(s"git push origin returns $c\n${logger.getLog()}")
          else log.info(s"git push origin returns $c")
          0 == c
        } else {
          log.warn(s"git commit failed\n${logger.getLog()}")
          false
        }
      } else {
        // Nothing to commit counts as success, so no push is made and the result is true.
        log.info(s"No changes to commit")
        true
      }
    } else {
      log.warn(s"git add failed\n${logger.getLog()}")
      false
    }
  }

  private def updateIfNecessary(rb: RepoBranch, store: File): Boolean = {
    log.info(s"Updating $rb in ${store.getAbsolutePath}")
    val logger = new LocalLogger
    val co = Process(s"""git -C "${LocalStorage.getRepositoryRoot(rb)}" checkout -f""").!(IdLogger("checkout", ConsoleProcLogger))
    // The branch's commit id before the pull: only a pull that moves it gives true.
    val check1 =  checksum(rb)
    val ret = Process(
      s"""git -C "${LocalStorage.getRepositoryRoot(rb)}" """ +
        s"""pull origin "${safe(rb.branch.value)}" """
    ).!(IdLogger("pull", ConsoleProcLogger))
    if(ret == 0) {
      val check2 = checksum(rb)
      check2 != check1
    }
    else {
      log.warn("git pull failed")
      false
    }
  }

  /**
   * The !! call throws when git exits non-zero, for example when the branch does not resolve.
   */
  def checksum(rb: RepoBranch): String =
    Process(
      s"""git rev-parse "${safe(rb.branch.value)}" """,
      LocalStorage.getRepositoryRoot(rb)
    ).!!

  def clone(rb: RepoBranch, store: File): Boolean = {
    // git -C needs the folder to exist before the clone can run in it.
    store.mkdirs()
    log.info(s"Cloning $rb to ${store.getAbsolutePath}")
    val ret = Process(
      s"""git -C "${store.getAbsolutePath}" """ +
      s"""-c advice.detachedHead=false clone """ +
      s"""${rb.repo.value} -q --single-branch --branch "${safe(rb.branch.value)}" """
    ).!(IdLogger("clone", ConsoleProcLogger))
    ret == 0
  }

  // Escapes the characters that are special inside a double-quoted argument
  def safe(s: String): String =
    s.replace("\"", "\\\"")
}
