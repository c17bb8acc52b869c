package ambience.dashboards.etl

import ambience.etl.*
import ambience.framework.SafeUploadHandler
import com.alvator.arch.{LogMessage, LoggingHelper2}
import monix.reactive.Observable
import org.bson.BsonBinary

object Upload extends Builder with LoggingHelper2 {
  override val stepType = ETLStepType("dashboards.Upload")

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    if (cxt.user.privileges.contains("mod-dashboards"))
      Right(from => run(cxt)(from))
    else
      Left(BuildError("User does not have mod-dashboards privileges"))

  def run(cxt: Builder.Context)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    from.mapEval { doc =>
      doc.get[BsonBinary]("bytes").map(_.getData) match
        case Some(bytes) =>
          UploadHandler.handleUpload(cxt.user, bytes, None, overwrite = true).flatMap {
            // A result with no log message or an info message ("Upload replaced successfully")
            // counts as success. Any other message marks the record as not uploaded and logs that
            // message as an error.
            case SafeUploadHandler.Result(name, LogMessage.None | LogMessage.Info(_), _) =>
              cxt.logRecord(doc.updated("uploaded" -> true), LogMessage.Info(s"Chainset $name uploaded"))
            case SafeUploadHandler.Result(_, other, _) =>
              cxt.logRecord(doc.updated("uploaded" -> false), LogMessage.Error(other.msg))
          }
        // A record without a bytes binary is passed on flagged false rather than failing the
        // stream.
        case None =>
          cxt.logRecord(doc.updated("uploaded" -> false), LogMessage.Error("No bytes found"))
    }}
