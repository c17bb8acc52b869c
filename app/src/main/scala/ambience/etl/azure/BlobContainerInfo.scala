package ambience.etl.azure

import ambience.arch.TELM
import com.alvator.arch.{Elixir, LogMessage}
import com.typesafe.config.Config
import monix.eval.Task

import scala.util.{Failure, Success, Try}

/**
 * An Azure Blob Storage system: the account's connection string, the container and a path within
 * it. Systems are configured by reference under `ambience.etl.azure.systems.<systemReference>`.
 */
final case class BlobContainerInfo(systemReference: String, connectionString: String, container: String, path: String) {

  /** The path with `subPath` below it; an empty subPath leaves the path as it is. */
  def withSubPath(subPath: String): BlobContainerInfo =
    if (subPath.isEmpty) this
    else copy(path = Seq(path.stripSuffix("/"), subPath.stripPrefix("/")).filter(_.nonEmpty).mkString("/"))
}

object BlobContainerInfo {
  val SystemsKey = "ambience.etl.azure.systems"

  def load(systemReference: String): TELM[BlobContainerInfo] = Task(from(Elixir.get[Config], systemReference))

  def from(config: Config, systemReference: String): Either[LogMessage, BlobContainerInfo] = {
    val key = s"$SystemsKey.\"$systemReference\""
    if (!config.hasPath(key)) Left(LogMessage.Error(s"Azure system '$systemReference' is not configured ($SystemsKey)"))
    else Try(config.getConfig(key)) match {
      case Success(c) =>
        Try(BlobContainerInfo(systemReference, c.getString("connection-string"), c.getString("container"),
          if (c.hasPath("path")) c.getString("path").trim else "")) match {
          case Success(info) => Right(info)
          case Failure(ex)   => Left(LogMessage.Error(s"Azure system '$systemReference': ${ex.getMessage}"))
        }
      case Failure(ex) => Left(LogMessage.Error(s"Azure system '$systemReference': ${ex.getMessage}"))
    }
  }
}
