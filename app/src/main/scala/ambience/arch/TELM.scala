package ambience.arch

import cats.data.EitherT
import com.alvator.arch.LogMessage
import monix.eval.Task

/** A task giving either a message to log or a value. */
type TELM[A] = Task[Either[LogMessage, A]]

type TELMU = TELM[Unit]

/** TELM steps chained in a for-comprehension; the first Left stops the chain. */
type EitherTELM[A] = EitherT[Task, LogMessage, A]

object EitherTELM {
  def apply[A](t: TELM[A]): EitherTELM[A] = EitherT(t)
}

val RUnit: Either[LogMessage, Unit] = Right(())

val TRUnit: TELMU = Task.now(RUnit)

def right[A](a: A): Either[LogMessage, A] = Right(a)

/** An error message to log. */
def lmError(msg: String): LogMessage = LogMessage.Error(msg)

/** A failed result carrying an error message. */
def leftError[A](msg: String): Either[LogMessage, A] = Left(LogMessage.Error(msg))
