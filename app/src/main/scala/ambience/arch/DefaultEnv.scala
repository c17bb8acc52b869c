package ambience.arch

import cats.data.EitherT
import com.alvator.arch.LogMessage
import monix.eval.Task

/** For code written over EitherTELM: Tasks lifted into it with `eitherT`, and `Error` for LogMessage.Error. */
object DefaultEnv {
  val Error = LogMessage.Error

  extension [A](t: Task[A]) def eitherT: EitherTELM[A] = EitherT.liftF(t)
}
