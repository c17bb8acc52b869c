/*
 * Builds the datasets.Upload ETL step. For each document it hands the "bytes" binary field to
 * UploadHandler as the context user and sets an "uploaded" flag from the result. The mod-datasets
 * privilege is checked twice: build refuses the step outright, and run wraps the flow so the check
 * repeats when the flow is applied.
 */
package ambience
package datasets
package etl

import ambience.etl.*
import com.alvator.arch.Elixir
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.Error
import monix.execution.Scheduler.Implicits.global as scheduler

import framework.SafeUploadHandler.Result

object Upload extends Builder with com.alvator.arch.LoggingHelper2:

  val stepType = ETLStepType("datasets.Upload")

  lazy val module = Elixir.get[DatasetsModule]

  def build(cxt: Builder.Context, step: ETLStep) =
    if cxt.user.privileges.contains("mod-datasets") then Right(run(cxt))
    else Left(BuildError("User does not have mod-datasets privileges"))

  def run(cxt: Builder.Context): BsonFlow = DatasetsCategory.privilegeCheckWrapper(cxt) {
    _.mapEval { doc =>
      // When there is no "bytes" value, the document still passes on, with uploaded false, after
      // an error is logged.
      doc.get[org.bson.BsonBinary]("bytes").map(_.getData) match
        case None => cxt
            .logT(Error("No bytes found"))
            .as(doc.updated("uploaded" -> false))
        case Some(bytes) =>
          UploadHandler
            .handleUpload(cxt.user, bytes, None, true)
            .flatMap:
              // A result with no message or an info message ("Upload added successfully") counts as
              // success; any other message is logged and marks the document not uploaded.
              case Result(name, LogMessage.None | LogMessage.Info(_), _) => cxt
                  .logT(LogMessage.Info(s"Dataset $name uploaded"))
                  .as(doc.updated("uploaded" -> true))
              case Result(_, msg, _) => cxt.logT(msg).as(doc.updated("uploaded" -> false))
    }
  }
