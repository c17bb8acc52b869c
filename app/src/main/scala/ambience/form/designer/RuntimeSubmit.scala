/*
 * Turns a posted form into a stored document. handleSubmit loads the form definition, and
 * buildFormValues turns the raw Gravity items into Parts under a fresh UUID.
 * buildProcessedFormValues separates "elx"-prefixed control parts from data parts, groups repeated
 * names into arrays and drops hidden or disabled fields. processParts then builds the output
 * document with PartAssembler. validateAndStore runs client validation and an optional validator
 * chain unless the submit target skips validation. Finally store either hands the document to
 * workflow integration or inserts it into FormResults, and the resulting SubmitResponse is sent
 * back as JSON.
 */
package ambience.form.designer

import ambience.api.ChainRunner
import ambience.api.ChainRunner.ChainNameSpec
import ambience.form.designer.RuntimeHandler.{FilePart, MultiPart, Part, ProcessedPart, SimplePart}
import ambience.form.runtime.Id
import ambience.form.{FormItem, Lenses, SubmitResponse}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.gravity.Gravity
import com.alvator.gravity.Gravity.{AttributeItem, FileUploadItem, FormItems}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.Text
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonBinary, BsonDocument, BsonString}

import java.util.UUID
import scala.jdk.CollectionConverters._

object RuntimeSubmit {
  final case class FormValues(
    uuid: String,
    formMap: Map[String, FormItem],
    parts: List[Part]
  )

  final case class ProcessedFormValues(
    uuid: String,
    formMap: Map[String, FormItem],
    parts: List[ProcessedPart],
    multiselectVisible: Set[String],
    hiddenOrDisabled: Set[String],
    mandatory: Set[String],
    skipValidation: Boolean,
    currentModal: Set[String]
  )

  /**
   * Each partition works on the leftover of the one before, so a name matching several prefixes
   * lands in the first group checked, starting with "elxTarget.". Only the first target part
   * affects skipValidation.
   */
  def buildProcessedFormValues(fvs: FormValues): ProcessedFormValues = {
    val (target, remainderWithTarget) = fvs.parts.partition(p => p.name.startsWith("elxTarget."))
    val (visibleParts, remainderWithHiddenOrDisabled) = remainderWithTarget.partition(p => p.name.startsWith("elxMultiSelectVisible."))
    val (hiddenOrDisabledParts, remainderWithMandatory) = remainderWithHiddenOrDisabled.partition(p => p.name.startsWith("elxHiddenOrDisabled."))
    val (mandatoryParts, remainderWithModal) = remainderWithMandatory.partition(p => p.name.startsWith("elxMandatory."))
    val (currentModalParts, remainder) = remainderWithModal.partition(p => p.name.startsWith("elxModal."))

    val visible = visibleParts.map(p => p.name.stripPrefix("elxMultiSelectVisible.")).toSet
    val hiddenOrDisabled = hiddenOrDisabledParts.map(p => p.name.stripPrefix("elxHiddenOrDisabled.")).toSet
    val mandatory = mandatoryParts.map(p => p.name.stripPrefix("elxMandatory.")).toSet
    val currentModal = currentModalParts.map(p => p.name.stripPrefix("elxModal.")).toSet
    val formParts = remainder.map(p => buildProcessedFormValue(p))

    // Grouping discards submission order, so the output follows map iteration order. For example,
    // two "colors" parts with "red" and "blue" become MultiPart("colors", ["red","blue"]). A
    // single "colors" part becomes a one-element array only when its form item is a multi-valued
    // type; otherwise it stays a SimplePart.
    val groupedParts = formParts.groupBy(p => p.name)
    val processed = groupedParts
      .filterNot(p => hiddenOrDisabled.contains(p._1))
      .flatMap { p =>
      val (name, list) = p
      list match {
        case Nil => List.empty
        case head :: Nil =>
          if (isMultiSelect(fvs, name)) buildMultiPart(name, List(head))
          else List(head)
        case many => buildMultiPart(name, many)
      }
    }

    // This is false when there is no target part, when the target's suffix names no form item, or
    // when the item's JSON has no skip-validation value.
    val skipValidation = target.headOption
      .flatMap { t =>
        fvs.formMap.get(t.name.stripPrefix("elxTarget."))
          .flatMap(fi => Lenses.SkipValidation.getOption(fi.json))
      }
      .getOrElse(false)

    ProcessedFormValues(
      fvs.uuid,
      fvs.formMap,
      processed.toList,
      visible,
      hiddenOrDisabled,
      mandatory,
      skipValidation,
      currentModal
    )
  }

  /**
   * The part name goes through Id to get the formMap key. A name with no matching item counts as
   * single-valued.
   */
  def isMultiSelect(fvs: FormValues, name: String): Boolean = {
    val id = Id(name).id
    fvs.formMap.get(id).exists(fi =>
      fi.itemType == "checkbox" ||
      fi.itemType == "dataset-checkbox" ||
      fi.itemType == "multi-select" ||
      fi.itemType == "dataset-multi-select" ||
      fi.itemType == "dataset-chooser"
    )
  }

  /**
   * Only SimpleParts feed the array, so any FilePart that shares the name is left out of the
   * MultiPart.
   */
  def buildMultiPart(name: String, values: List[ProcessedPart]): List[ProcessedPart] = {
    val array = BsonArray.fromIterable(values.collect { case sm: SimplePart => sm }.map(_.value))
    List(MultiPart(name, array))
  }

  /**
   * A part counts as text only when its content type equals Text.value. Anything else, including
   * uploads, becomes a document holding contentType, raw bytes and an optional filename. put
   * changes doc in place, so doc2 is that same document.
   */
  def buildProcessedFormValue(part: Part): ProcessedPart =
    if (Text.value == part.contentType) SimplePart(part.name, BsonString(part.text))
    else {
      val ct = part.contentType
      val doc = BsonDocument("contentType" -> BsonString(ct), "bytes" -> BsonBinary(part.bytes))
      val doc2 = part.optFilename.map(fname => {
        doc.put("filename", BsonString(fname))
        doc
      }).getOrElse(doc)
      FilePart(part.name, doc2)
    }
}

class RuntimeSubmit(rt: RuntimeHandler) extends LoggingHelper2 {
  import RuntimeSubmit._
  import Gravity._

  implicit val scheduler: Scheduler = Scheduler.global

  /**
   * An unknown form id gives a not-found response; the form data is never parsed.
   */
  def handleSubmit(user: User, submitInfo: SubmitInfo, formData: FormItems): Task[GravityResponse] =
    for {
      optDoc <- rt.loadFormDoc(user, submitInfo.formId)
      reply <- optDoc match {
        case Some(doc) => handleMultipart(user, submitInfo, doc, formData).map(asHttpResponse)
        case None => NotFoundResponseT("Form not found")
      }
    } yield reply

  def handleMultipart(user: User, submitInfo: SubmitInfo, formDoc: Document, formData: FormItems): Task[SubmitResponse] =
    for {
      formValues <- buildFormValues(formDoc, formData)
      processedFormValues <- Task(buildProcessedFormValues(formValues))
      reply <- processParts(user, submitInfo, processedFormValues)
    } yield reply

  def asHttpResponse(sr: SubmitResponse): GravityResponse =
    GravityResponse.json(sr.asJson)

  /**
   * toMap keeps the last item for a repeated id. Attributes are encoded as UTF-8 under Text.value,
   * so buildProcessedFormValue later reads them back as strings. Uploads with no content type
   * default to application/octet-stream. The UUID made here becomes the stored result id.
   */
  def buildFormValues(formDoc: Document, formData: FormItems): Task[FormValues] = {
    val formItems = rt.buildFormItems(formDoc)
    val formMap = formItems.map(fi => fi.id -> fi).toMap
    val parts: List[Part] = formData.items.map {
      case AttributeItem(name, value) =>
        Part(name, None, Text.value, value.getBytes(UTF_8))
      case FileUploadItem(name, filename, length, data, optContentType) =>
        Part(name, Some(filename), optContentType.getOrElse("application/octet-stream"), data.bytes)
    }
    Task.now(FormValues(UUID.randomUUID.toString, formMap, parts))
  }

  /**
   * Logs and assembles the output document only, without validating or storing it.
   */
  def buildDocument(user: User, submitInfo: SubmitInfo, formValues: ProcessedFormValues): Task[Document] =
    for {
      _ <- Task { log.info(s"Received $submitInfo from ${user.name} with ${formValues.parts.map(_.name).mkString(",")}") }
      newDoc <- Task { PartAssembler.buildOutput(user, submitInfo, formValues) }
    } yield newDoc

  def processParts(user: User, submitInfo: SubmitInfo, formValues: ProcessedFormValues): Task[SubmitResponse] =
    for {
      _ <- Task { log.info(s"Received $submitInfo from ${user.name} with ${formValues.parts.map(_.name).mkString(",")}") }
      newDoc <- Task { PartAssembler.buildOutput(user, submitInfo, formValues) }
      // noBinary keeps file bytes out of the log line.
      _ <- Task { log.info(s"processParts newDoc=${PartAssembler.noBinary(newDoc).toJson()}") }
      response <- validateAndStore(user, submitInfo, formValues, newDoc)
    } yield response

  /**
   * Both validations run one after the other, and both are skipped together when skipValidation is
   * set. Any error gives a response with an empty id and no redirect, and nothing is stored.
   */
  def validateAndStore(user: User, submitInfo: SubmitInfo, formValues: ProcessedFormValues, newDoc: Document): Task[SubmitResponse] = {
    val errors =
      for {
        clientValidateErrors <- if (formValues.skipValidation) Task(List.empty) else RuntimeClientValidate.validate(user, formValues)
        validateErrors <- if (formValues.skipValidation) Task(List.empty) else validate(user, submitInfo, newDoc)
      } yield clientValidateErrors ++ validateErrors
    errors.flatMap { errs =>
      if (errs.nonEmpty) Task.now(SubmitResponse("", errs, None))
      else store(user, submitInfo, formValues.uuid, newDoc)
    }
  }

  /**
   * The chain runs only when both the chain set and the chain name are non-blank after trimming.
   * Only the first emitted document is read. String entries of its "validationIssues" array become
   * errors and other element types are ignored. A failing chain becomes one error message, so the
   * submission is rejected rather than the task failing.
   */
  def validate(user: User, submitInfo: SubmitInfo, newDoc: Document): Task[List[String]] = {
    val optCS = for (chainset <- opts(submitInfo.validatorChainSet); chain <- opts(submitInfo.validatorChain)) yield (chainset, chain)
    optCS match {
      case Some((chainset, chain)) =>
        val chainRunner = Elixir.get[ChainRunner]
        val spec = ChainNameSpec(chainset, chain)
        chainRunner.runChain(user, spec, Observable.now(newDoc)).firstOptionL.map {
          case Some(doc) =>
            doc.get[BsonArray]("validationIssues").map(arr => arr.getValues.asScala.toList.collect { case x: BsonString => x.getValue }).getOrElse(List.empty)
          case None => List.empty
        } onErrorRecover { case ex: Throwable =>
          List(s"Validation Exception: ${ex.toString}")
        }
      case _ => Task.now(List.empty)
    }
  }

  /**
   * Workflow handling needs a non-blank workflowId and workflowInstanceId plus an "elxEvent"
   * string in the document. If any of these is missing, the document is stored as a plain form
   * result.
   */
  def store(user: User, submitInfo: SubmitInfo, uuid: String, newDoc: Document): Task[SubmitResponse] =
    for {
      optSpec <- Task {
        for {
          workflowId <- opts(submitInfo.workflowId)
          workflowInstanceId <- opts(submitInfo.workflowInstanceId)
          event <- newDoc.get[BsonString]("elxEvent").map(s => s.getValue)
        } yield WorkflowIntegration.WorkflowSpec(submitInfo.formId, workflowId, workflowInstanceId, event)
      }
      response <- optSpec match {
        case Some(spec) =>
          WorkflowIntegration.onSubmit(user, spec, newDoc, submitInfo.rawParams)
        case None =>
          storeFormResults(user, submitInfo, uuid, newDoc)
      }
    } yield response

  /**
   * An insert failure is logged and recovered into an error-page redirect instead of a failed
   * task. rawParams is appended as is, so formId "f1", uuid "u" and rawParams "?a=1" give
   * "form-runtime/f1/u/complete.html?a=1".
   */
  def storeFormResults(user: User, submitInfo: SubmitInfo, uuid: String, newDoc: Document): Task[SubmitResponse] = {
    FormResults.insert(newDoc).map(_ => {
      log.info(s"Form ${submitInfo.formId} from ${user.name} stored as $uuid")
      SubmitResponse(uuid, List.empty, Some(s"form-runtime/${submitInfo.formId}/$uuid/complete.html${submitInfo.rawParams}"))
    }).onErrorRecover { case e: Throwable =>
      log.error(s"Can't save FormResults $uuid for submissionId ${submitInfo.workflowInstanceId}: $e")
      SubmitResponse(uuid, List.empty, Some(s"form-runtime/${submitInfo.formId}/$uuid/error.html${submitInfo.rawParams}"))
    }
  }

  /**
   * Blank or whitespace-only values become None; other values come back trimmed.
   */
  private def opts(s: Option[String]): Option[String] = s.flatMap(opts)
  private def opts(s: String): Option[String] = {
    val test = s.trim
    if (test.nonEmpty) Some(test) else None
  }
}
