/*
 * Builds an ETL step that uploads a form from each record's binary "bytes" field. Build checks the
 * user's privilege once and returns a flow that calls run, which handles records one at a time via
 * mapEval. Each record is passed on through cxt.logRecord with an "uploaded" flag and a message.
 */
package ambience.form.etl

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.form.management.{FormManagementModule, UploadHandler}
import com.alvator.arch.{Elixir, LogMessage, LoggingHelper2}
import monix.reactive.Observable

object Upload extends Builder with LoggingHelper2 {

  val stepType: ETLStepType = ETLStepType("form.Upload")

  lazy val module: FormManagementModule = Elixir.get[FormManagementModule]

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // The check runs once, when the flow is built, not per record.
    if (cxt.user.privileges contains "mod-form-edit") {
      Right(from => run(cxt)(from))
    } else {
      Left(BuildError(s"User does not have mod-form-edit privileges"))
    }
  }

  def run
  (cxt: Context)
  (from: Observable[ETLRecord])
  : Observable[ETLRecord] = {
    from mapEval { doc =>
      // Yields None when get returns nothing for "bytes", which takes the error branch.
      doc.get[org.mongodb.scala.bson.BsonBinary]("bytes") map { _.getData } match {
        case Some(bytes) =>
          UploadHandler.handleUpload(cxt.user, bytes, None, true) flatMap { result =>
            result.msg match {
              case LogMessage.None =>
                cxt.logRecord(doc updated ("uploaded" -> true), LogMessage.Info(s"Form ${result.name} uploaded"))
              case LogMessage.Info(txt) =>
                cxt.logRecord(doc updated ("uploaded" -> true),
                  LogMessage.Info(s"Form ${result.name} uploaded: $txt"))
              // Any other message counts as a failed upload and is logged unchanged.
              case err =>
                cxt.logRecord(doc updated ("uploaded" -> false), err)
            }
          }
        case None =>
          cxt.logRecord(doc updated ("uploaded" -> false), LogMessage.Error(s"No bytes found"))
      }
    }
  }
}
