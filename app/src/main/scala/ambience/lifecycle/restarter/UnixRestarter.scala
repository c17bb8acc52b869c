/*
 * Restarts the running process in place by exec-ing the current executable again with the same JVM
 * arguments.
 */
package ambience.lifecycle.restarter

import com.sun.akuma._
import com.sun.jna._
import java.io.IOException

class UnixRestarter {
  def restart(): Unit = {
    val args = JavaVMArguments.of(-1)

    // mark every descriptor above stderr close-on-exec so the new process doesn't inherit them
    {
        val sz = GNUCLibrary.LIBC.getdtablesize()
        for (i <- 3 until sz) {
            val flags = GNUCLibrary.LIBC.fcntl(i, GNUCLibrary.F_GETFD)
            // A negative result means descriptor i is not open, so there is nothing to mark.
            if (flags < 0)  ()                   // skip
            else            GNUCLibrary.LIBC.fcntl(i, GNUCLibrary.F_SETFD, flags | GNUCLibrary.FD_CLOEXEC);
        }
    }

    // exec
    val exe = Daemon.getCurrentExecutable()
    GNUCLibrary.LIBC.execv(exe, new StringArray(args.toArray(new Array[String](0))))
    // execv returns only when it fails, so reaching this line means the restart did not happen.
    throw new IOException("Failed to exec '"+exe+"' "+GNUCLibrary.LIBC.strerror(Native.getLastError()))
  }

}
