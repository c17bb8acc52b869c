package ambience.lifecycle.restarter

import com.sun.jna.{Library, Native, StringArray}

/** The C library calls the restarter makes, bound with JNA. */
trait GNUCLibrary extends Library {
  def getdtablesize(): Int
  def fcntl(fd: Int, command: Int): Int
  def fcntl(fd: Int, command: Int, arg: Int): Int
  def execv(path: String, args: StringArray): Int
  def strerror(errnum: Int): String
}

object GNUCLibrary {
  val F_GETFD    = 1
  val F_SETFD    = 2
  val FD_CLOEXEC = 1

  lazy val LIBC: GNUCLibrary = Native.load("c", classOf[GNUCLibrary])
}
