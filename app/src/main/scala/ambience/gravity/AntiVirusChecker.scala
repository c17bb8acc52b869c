/*
 * Screens uploads by inspecting the first block of each file. In-memory bytes go through a
 * temporary file that is deleted after the check; file-backed uploads are read in place. A file is
 * rejected only in developer mode, when the SHA-256 of its first 1024 bytes matches the configured
 * test signature, or when reading it fails.
 */
package ambience
package gravity

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.security.MessageDigest
import com.alvator.arch.ARM
import com.alvator.arch.Elixir
import com.alvator.arch.FileDataBytes
import com.alvator.arch.FullDataBytes
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.NoDataBytes
import com.alvator.gravity.Gravity._
import monix.eval.Task

object AntiVirusChecker {
  /**
   * Both settings are read from configuration on first use, not when the object loads.
   */
  lazy val DeveloperMode = Elixir.get[com.typesafe.config.Config].getBoolean("ambience.anti-virus.developer-mode")
  lazy val TestVirusSHA256: String = Elixir.get[com.typesafe.config.Config].getString("ambience.anti-virus.test-virus-sha256")
}

class AntiVirusChecker(next: Handler) extends FileUploadChecker.AbstractImplementation(next) with LoggingHelper2 {

  // Announce developer mode at startup
  if (AntiVirusChecker.DeveloperMode) {
    log.info("Developer mode with test virus SHA256: " + AntiVirusChecker.TestVirusSHA256)
  }

  // Implementation of AbstractImplementation ...
  override
  def isAllowed(
    reqId: RequestId,
    fui: FileUploadItem
  ): Task[Boolean] = {
    fui.data match {
      // No payload means there is nothing to scan, so the upload passes.
      case NoDataBytes =>
        Task.now(true)

      case FullDataBytes(bytes) =>
        isAllowed(reqId, fui.filename, bytes)

      case FileDataBytes(file) =>
        isAllowed(reqId, fui.filename, file)
    }
  }

  // Writes the bytes to a temporary file, checks it, then deletes it
  def isAllowed(
    reqId: RequestId,
    filename: String,
    bytes: Array[Byte]
  ): Task[Boolean] = {
    def use(file: File): Task[Boolean] = {
      Files.write(file.toPath, bytes)
      isAllowed(reqId, filename, file)
    }

    def release(file: File): Task[Unit] = Task(file.delete).void

    // bracket runs release even when use fails, so the temporary file, named with the request id
    // as its suffix, is removed whether the check succeeds or fails.
    Task(Files.createTempFile("testav-", reqId.value).toFile).bracket(use)(release)
  }

  def isAllowed(
    reqId: RequestId,
    filename: String,
    file: File
  ): Task[Boolean] = {
    Task {
      try {
        ARM.run { arm =>
          val is = arm.manage(new FileInputStream(file))
          val buffer: Array[Byte] = new Array(1024)
          // the first block, up to 1024 bytes; 0 for an empty file
          val len = is.readNBytes(buffer, 0, buffer.length)
          // In developer mode, the SHA-256 of the first block is compared with the test virus signature
          if (AntiVirusChecker.DeveloperMode) {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(buffer, 0, len)
            // Each byte becomes two lower-case hex digits, e.g. 10 gives "0a" and -1 gives "ff",
            // so the 32 digest bytes give 64 characters to compare with the configured hash.
            val sha = md.digest.foldLeft(new StringBuilder()) {
              (sb, ch) => sb.append(f"$ch%02x")
            }.toString
            log.info("Developer mode testing " + sha)
            sha != AntiVirusChecker.TestVirusSHA256
          } else
            true
        }
      } catch {
        // Any failure, such as a missing file, rejects the upload instead of failing the Task.
        case ex: Throwable =>
          log.error(s"Request[$reqId] Error reading file $filename: $ex")
          false
      }
    }
  }
}
