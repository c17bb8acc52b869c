/*
 * Groups the SFTP ETL step builders into one category and opens and closes SSH/SFTP connections
 * for them. Connection.build connects an SSHClient and authenticates it with a password or key
 * files when the user has an entry in SFTPAuthProvider. open then starts an SFTPClient on that
 * session and pairs the two in a Conn. close takes that Conn and shuts the SFTP client before
 * disconnecting SSH. register adds every builder in all to StepBuilderRegistry along with the
 * sftp-etl translations.
 */
package ambience.etl.sftp

import ambience.arch.Arch._
import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.Builder.Context
import ambience.panel.Panel.SelectChoice
import com.alvator.arch.LogMessage.{None => _, _}
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import java.io.File
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.SSHClient

object SFTPCategory extends ETLNodeCategory with LoggingHelper2 {
  trait CoreInfo {
    def host: String
    def port: Int
    def user: String
  }

  final case class Conn(sshClient: SSHClient, sftpClient: SFTPClient)

  class Connection(cxt: Context, info: CoreInfo) {
    /**
     * The TCP connect happens as soon as build() is called, before the returned Task runs. An
     * empty user skips authentication, and an unknown user only logs a warning, yielding a
     * connected but unauthenticated client.
     */
    def build(): Task[SSHClient] = {
      val sshClient = new SSHClient
      sshClient.addHostKeyVerifier(FingerprintVerifier)
      sshClient.connect(info.host, info.port)
      if (info.user.nonEmpty)
        SFTPAuthProvider.Entries.get(info.user) match {
          case Some(auth) => for {
            _ <- cxt.logT(logMessage(auth))
          } yield {
            // a configured password takes precedence over the key files
            try opts(auth.password) match {
              case Some(pass) => sshClient.authPassword(auth.name, pass)
              case None => sshClient.authPublickey(auth.name, auth.keys)
            } catch { case e: Throwable => scala.util.Try(sshClient.disconnect()); throw e }
            sshClient
          }
          case None => cxt.logT(Warn("No key provider found for user: " + info.user)).as(sshClient)
        }
      else Task.now(sshClient)
    }

    def logMessage(auth: SFTPAuthProvider.Entry): LogMessage = opts(auth.password) match {
      case Some(_) => Debug("Using key provider: " + auth.name + " with password")
      case None => Debug("Using key provider: " + auth.name + " with keys " + auth.keys +
        " (" + new File(auth.keys).exists + ")")
    }

    def open(): Task[Conn] = for {
      sshClient <- build()
      _ <- cxt.logT(Info("Connecting to " + info.host + ":" + info.port))
      // If the SFTP subsystem cannot start, the SSH session is disconnected and the original error
      // is re-raised, so a failed open does not keep the session.
      sftpClient <- Task(sshClient.newSFTPClient).onErrorHandleWith(e =>
        Task(sshClient.disconnect()).attempt.flatMap(_ => Task.raiseError(e)))
      _ <- cxt.logT(Info("Opening SFTP " + info.host + ":" + info.port))
      ret <- Task(Conn(sshClient, sftpClient))
    } yield ret

    def close(conn: Conn): Task[Unit] = for {
      _ <- Task(log.info("Closing SFTP"))
      _ <- cxt.logT(Info("Closing SFTP"))
      // SFTP is closed before the SSH disconnect because the SFTP channel runs over that session.
      _ <- Task(conn.sftpClient.close)
      _ <- cxt.logT(Info("Disconnecting " + info.host + ":" + info.port))
      _ <- Task(conn.sshClient.disconnect)
    } yield ()
  }

  lazy val all: List[Builder] =
    List(SFTPList, SFTPMkdirs, SFTPReader, SFTPWriter, SFTPWriterField)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.sftp", all.map(b => b.stepType))

  lazy val userChoices: List[SelectChoice] =
    SFTPAuthProvider.UserNames.map(s =>SelectChoice(s, Json.fromString(s)))

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("sftp-etl")
  }
}
