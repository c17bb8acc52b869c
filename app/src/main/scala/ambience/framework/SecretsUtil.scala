package ambience.framework

import ambience.module.UserDB.User
import com.alvator.arch.{Crypt, LoggingHelper2}
import monix.eval.Task

/**
 * Values in step settings and configuration may be given encrypted (`ENC` prefix). These give the
 * plain value; a plain value comes back as it is. When the value can't be decrypted, `strict`
 * fails the task, otherwise the value is passed on unchanged and a warning logged.
 */
object SecretsUtil extends LoggingHelper2 {
  def prefixDecrypt(user: User, value: String, strict: Boolean): Task[String] =
    decrypt(value, strict, s" for ${user.name}")

  def systemPrefixDecrypt(value: String, strict: Boolean): Task[String] =
    decrypt(value, strict, "")

  private def decrypt(value: String, strict: Boolean, who: String): Task[String] =
    Task(Crypt.encPrefixDecrypt(value)).onErrorHandleWith { ex =>
      if (strict) Task.raiseError(ex)
      else log.warnT(s"Can't decrypt value$who: ${ex.getMessage}").map(_ => value)
    }
}
