package ambience.etl.azure

import ambience.arch.TELM
import com.alvator.arch.{Crypt, LogMessage}
import com.azure.core.http.jdk.httpclient.JdkHttpClientBuilder
import com.azure.storage.blob.{BlobContainerClient, BlobServiceClientBuilder}
import monix.eval.Task

import scala.util.{Failure, Success, Try}

/** The Blob Storage clients of a configured system. */
object AzureLogic {

  /** The service client builder of the system's account (its connection string may be given encrypted). */
  def systemBuilder(bci: BlobContainerInfo): TELM[BlobServiceClientBuilder] = Task {
    Try(new BlobServiceClientBuilder()
      .httpClient(new JdkHttpClientBuilder().build())
      .connectionString(Crypt.encPrefixDecrypt(bci.connectionString))) match {
      case Success(builder) => Right(builder)
      case Failure(ex)      => Left(LogMessage.Error(s"Azure system '${bci.systemReference}': ${ex.getMessage}"))
    }
  }

  def containerClient(bci: BlobContainerInfo, builder: BlobServiceClientBuilder): BlobContainerClient =
    builder.buildClient().getBlobContainerClient(bci.container)

  /** fn run on the system's container; any failure is the Left. */
  def client[A](bci: BlobContainerInfo, builder: BlobServiceClientBuilder)(fn: BlobContainerClient => A): Either[LogMessage, A] =
    Try(fn(containerClient(bci, builder))) match {
      case Success(a)  => Right(a)
      case Failure(ex) => Left(LogMessage.ErrorEx(s"Azure system '${bci.systemReference}': ${ex.getMessage}", ex))
    }

  /** The task fn gives for the system's container; a container that can't be reached is the Left, fn's own failures fail the task. */
  def clientT[A](bci: BlobContainerInfo, builder: BlobServiceClientBuilder)(fn: BlobContainerClient => Task[A]): TELM[A] =
    Task(Try(containerClient(bci, builder))).flatMap {
      case Success(bcc) => fn(bcc).map(Right(_))
      case Failure(ex)  => Task.now(Left(LogMessage.ErrorEx(s"Azure system '${bci.systemReference}': ${ex.getMessage}", ex)))
    }
}
