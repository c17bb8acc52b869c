/*
 * Checks a submitted form without saving it. handleValidate loads the form definition for the user
 * and turns the submitted items into processed values. It then builds an output document and
 * merges two error lists into a ValidateResponse, which is sent back as JSON. The client-side rule
 * errors come first, followed by issues reported by an optional validator chain. An unknown form
 * id gives a not-found response instead.
 */
package ambience.form.designer

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainNameSpec
import ambience.form.ValidateResponse
import ambience.form.designer.RuntimeSubmit.ProcessedFormValues
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity
import com.alvator.gravity.Gravity.FormItems
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.BsonArray
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

class RuntimeValidate(rt: RuntimeHandler) extends LoggingHelper2 {

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  def handleValidate(
      user:       User,
      submitInfo: SubmitInfo,
      formData:   FormItems
  ): Task[GravityResponse] =
    for {
      optDoc <- rt.loadFormDoc(user, submitInfo.formId)
      reply <- optDoc match {
        case Some(doc) =>
          for {
            sr <- handleMultipart(user, submitInfo, doc, formData)
          } yield asGravityResponse(sr)

        // The lookup came back empty, so no building or validation runs.
        case None => Gravity.NotFoundResponseT("Form not found")
      }
    } yield reply

  def handleMultipart(
      user:       User,
      submitInfo: SubmitInfo,
      formDoc:    Document,
      formData:   FormItems
  ): Task[ValidateResponse] =
    for {
      formValues          <- rt.rtSubmit.buildFormValues(formDoc, formData)
      // Wrapping the call in Task makes any exception from it fail the task instead of being
      // thrown at assembly time.
      processedFormValues <- Task(RuntimeSubmit.buildProcessedFormValues(formValues))
      reply               <- processParts(user, submitInfo, processedFormValues)
    } yield reply

  def asGravityResponse(sr: ValidateResponse): GravityResponse = {
    import io.circe.generic.auto._
    import io.circe.syntax._

    GravityResponse.json(sr.asJson)
  }

  /**
   * Logs and builds the same document as the first two steps of processParts, but stops before
   * validating.
   */
  def buildDocument(
      user:          User,
      submitInfo:    SubmitInfo,
      formValues:    ProcessedFormValues
  ): Task[Document] =
    for {
      _ <-
        Task(
          log.info(s"Received $submitInfo from ${user.name} with ${formValues.parts.map(_.name).mkString(",")}")
        )
      newDoc <- Task(PartAssembler.buildOutput(user, submitInfo, formValues))
    } yield newDoc

  def processParts(
      user:          User,
      submitInfo:    SubmitInfo,
      formValues:    ProcessedFormValues
  ): Task[ValidateResponse] =
    for {
      _ <-
        Task(
          log.info(s"Received $submitInfo from ${user.name} with ${formValues.parts.map(_.name).mkString(",")}")
        )
      newDoc   <- Task(PartAssembler.buildOutput(user, submitInfo, formValues))
      response <- validate(user, submitInfo, formValues, newDoc)
    } yield response

  def validate(
      user:          User,
      submitInfo:    SubmitInfo,
      formValues:    ProcessedFormValues,
      newDoc:        Document
  ): Task[ValidateResponse] = {
    val errors =
      for {
        // Both checks run in sequence, so the merged list keeps every client error ahead of every
        // chain issue.
        clientValidateErrors <- RuntimeClientValidate.validate(user, formValues)
        doValidateErrors     <- doValidate(user, submitInfo, newDoc)
      } yield clientValidateErrors ++ doValidateErrors

    errors.flatMap(errs => Task.now(ValidateResponse(errs)))
  }

  // Runs the configured validator chain (if any) and collects its "validationIssues" strings
  def doValidate(
      user:       User,
      submitInfo: SubmitInfo,
      newDoc:     Document
  ): Task[List[String]] = {
    // Both names must be non-blank after trimming, or no chain runs; for example chainset "main"
    // with chain "  " gives None and an empty error list.
    val optCS =
      for {
        chainset <- opts(submitInfo.validatorChainSet)
        chain    <- opts(submitInfo.validatorChain)
      } yield (chainset, chain)

    optCS match {
      case Some((chainset, chain)) =>
        val chainRunner = Elixir.get[ChainRunner]
        chainRunner
          .runChain(user, ChainNameSpec(chainset, chain), Observable.now(newDoc))
          .firstOptionL
          .map {
            case Some(doc) =>
              // A missing "validationIssues" field yields Nil, and array elements that are not
              // strings are dropped.
              doc.get[BsonArray]("validationIssues")
                .map(_.getValues.asScala.toList
                  .collect { case bson: BsonString => bson.getValue })
                .getOrElse(Nil)
            case None => Nil
          }
          .onErrorRecover {
            case ex => List[String](s"Validation Exception: ${ex.toString}")
          }

      case None => Task.now(List())
    }
  }

  /**
   * Applies the String overload, so an absent value and a blank value both end as None.
   */
  private def opts(s: Option[String]): Option[String] = s.flatMap(opts)

  private def opts(s: String): Option[String] = {
    // The trimmed text is what is returned, so " main " is passed on as "main".
    val test = s.trim
    if (test.nonEmpty) Some(test) else None
  }
}
