/*
 * Helpers that read and update workflow instance documents through WorkflowDB, and that reshape
 * ETL records. The database-backed operations share one pattern: resolve instance info from the
 * workflow and instance ids, load the instance document, turn its "elxPublic" sub-document into
 * circe JSON, compute a new value, then write it back. Each step runs inside EitherT, so the first
 * Left stops the chain and nothing after it is written. ocrCrop builds enriched OCR state, runs
 * OCR with the host's configuration, then validates the text and looks up an i18n key. The
 * ETLRecord functions copy or deep-merge chosen fields from "elxEvent" into "elxPublic" or
 * "elxPrivate", or filter root keys.
 */
package ambience.ocr.etl

import java.util.Locale

import ambience.api.Workflow.{WorkflowId, WorkflowInstanceId}
import ambience.api.I18NAPI
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.ETLRecord
import ambience.module.UserDB.User
import ambience.ocr.crop.{OCRHelper, OCRRunner}
import ambience.ocr.db.WorkflowDB
import ambience.ocr.host.{HostConfiguration, OCRJsonHolder}
import ambience.ocr.validation.FieldValidationHolder
import ambience.ocr.{
  AttachmentInfo,
  CropRoute,
  CroppedInfo,
  FieldId,
  I18NContentHelper,
  I18NContentHolder,
  I18NHelper,
  I18NLanguage,
  Lenses,
  OCRResult,
  Util
}
import cats.syntax.option._
import cats.data.EitherT
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.JsonProcessor.{Add, Default, JsonPath, run}
import com.alvator.mongodb.BsonUtils.toJson
import com.alvator.webserver.I18N.Language
import io.circe.generic.auto._
import io.circe.parser.parse
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.bson.{BsonDocument, BsonString, Document}

object ETLUtil extends LoggingHelper2 {

  /**
   * Appends rec to the end of the stored history. A missing history reads as empty, so the first
   * call writes a one-element list.
   */
  def addToResultHistory(workflowId: String, instanceId: String, rec: Json): Task[Either[String, Unit]] = {
    (for {
      iInfo    <- EitherT(WorkflowDB.getWFInstanceInfo(workflowId, instanceId))
      instance <- EitherT(WorkflowDB.loadWorkflowInstance(iInfo))
      results  <- EitherT(getResultHistory(instance))
      _        <- EitherT(WorkflowDB.updateResultHistory(iInfo, results ++ List(rec)))
    } yield ()).value
  }

  /**
   * Unlike the history, a missing attachment list is not treated as empty. getAttachments returns
   * Left when the lens finds nothing for the field, and in that case no attachment is stored.
   */
  def addToAttachments(field: String, workflowId: String, instanceId: String,
    info: AttachmentInfo): Task[Either[String, Unit]] = {
    (for {
      iInfo    <- EitherT(WorkflowDB.getWFInstanceInfo(workflowId, instanceId))
      instance <- EitherT(WorkflowDB.loadWorkflowInstance(iInfo))
      atts     <- EitherT(getAttachments(field, instance))
      _        <- EitherT(WorkflowDB.updateAttachments(iInfo, field, atts ++ List(info)))
    } yield ()).value
  }

  def getAttachments(field: String, instanceDoc: Document): Task[Either[String, List[AttachmentInfo]]] =
    Task.now {
      for {
        // The BSON sub-document is rendered to a JSON string and re-parsed by circe. A parse
        // failure becomes a Left carrying the parser's message.
        pubstr    <- instanceDoc.get[BsonDocument]("elxPublic").map(toJson).toRight("elxPublic not found")
        pubJson   <- parse(pubstr).left.map(_.getMessage)
        // The error text embeds the whole public JSON, which helps diagnose a wrong field path.
        atts      <- JsonLenses.AttachmentsLens(field).getOption(pubJson).toRight(s"attachments field '$field' not found $pubJson")
      } yield atts
    }

  def getResultHistory(instanceDoc: Document): Task[Either[String, Vector[Json]]] =
    Task.now {
      // Absent or unreadable history through the lens yields an empty vector rather than a
      // failure.
      for {
        pubstr    <- instanceDoc.get[BsonDocument]("elxPublic").map(toJson).toRight("elxPublic not found")
        pubJson   <- parse(pubstr).left.map(_.getMessage)
      } yield JsonLenses.ResultHistoryLens.getOption(pubJson).getOrElse(Vector.empty)

    }

  /**
   * Loads elxPublic, appends info to the uploads of every listed group, and writes the whole
   * document back in one update.
   */
  def addAttachmentToOCRGroup(groups: List[String], workflowId: String, instanceId: String,
    info: AttachmentInfo): Task[Either[String, Unit]] = {
    (for {
      iInfo    <- EitherT(WorkflowDB.getWFInstanceInfo(workflowId, instanceId))
      instance <- EitherT(WorkflowDB.loadWorkflowInstance(iInfo))
      pubstr   <- EitherT(Task.now(instance.get[BsonDocument]("elxPublic").map(toJson).toRight("elxPublic not found")))
      pubJson  <- EitherT(Task.now(parse(pubstr).left.map(_.getMessage)))
      // updateUploads always returns Right, so only loading, parsing or the final write can fail
      // here.
      json     <- EitherT(updateUploads(groups, pubJson, info))
      _        <- EitherT(WorkflowDB.updateElxPublic(iInfo, json))
    } yield ()).value
  }

  def updateUploads(groups: List[String], json: Json, info: AttachmentInfo): Task[Either[String, Json]] = Task.now(
    Right(groups.foldLeft(json) { case (j, g) => updateGroupUpload(g, info, j) }))

  /**
   * Appends to "<group>.ocr.uploads". With group "g1" and existing uploads [a], the result is [a,
   * info]. With no existing uploads it is [info].
   */
  def updateGroupUpload(group: String, info: AttachmentInfo, json: Json): Json = {
    val uploads = JsonLenses.GroupUploadsLens(group).getOption(json).getOrElse(Nil) ++ List(info)
    run(Add(JsonPath(group + ".ocr").some, "uploads", Json.fromValues(uploads.map(_.asJson))))(json)
  }

  /**
   * state1 is the group's raw OCR state. Each later state layers on instance i18n defaults,
   * content lookups (using the JVM default locale), i18n definitions, and then values. The field
   * holder, content holder and field language all come from state5.
   */
  def ocrCrop(user: User, workflowId: String, instanceId: String, group: String, fieldId: FieldId,
    bytes: Array[Byte]): Task[Either[String, OCRResult]] = {

    (for {
      info          <- EitherT(WorkflowDB.getWFInstanceInfo(workflowId, instanceId))
      instance      <- EitherT(WorkflowDB.loadWorkflowInstance(info))
      instanceJson  <- EitherT(instanceToJson(instance))
      state1        <- EitherT(WorkflowDB.getOCRState(instance, group))
      state2        <- EitherT.right(Task.now(augmentI18N(instanceJson, state1)))
      state3        <- EitherT.right(I18NContentHelper.lookups(user,
                         Language(Locale.getDefault.toLanguageTag), instanceJson, state2))
      state4        <- EitherT(I18NHelper.i18nOCRDefinition(user, instanceJson, state3))
      state5        <- EitherT.right(I18NHelper.i18nOCRValues(state4))
      // A field id not found in the state gives a holder built from an empty object, not an error.
      fh            <- EitherT.right(getFieldValidationHolder(fieldId, state5))
      ch            <- EitherT.right(getI18NContentHolder(state5))
      fieldLang     <- EitherT.right(getFieldLang(ch, fh))
      hostId        <- EitherT(WorkflowDB.getElxHostId(instance))
      // The host id stored on the instance picks the configuration whose ocr settings drive the
      // run. An unknown id fails the whole call.
      hConfig       <- EitherT(Task.now(HostConfiguration.getHost(hostId).toRight(s"Host '$hostId' not found in conf")))
      res1          <- EitherT(runOCR(user, hConfig.ocr, fh, ch, fieldLang, fieldId, bytes))
      res2          <- EitherT.right(Task.now(normaliseResult(res1)))
      i18nKey       <- EitherT.right(getI18nKey(fieldLang, ch, res2))
    } yield res2.copy(i18nKeyOpt = i18nKey)).value
  }

  /**
   * A key is looked up only when the content holder has a category and a field language exists.
   * The search text is the OCR value, falling back to the corrected value.
   */
  def getI18nKey(fieldLang: Option[I18NLanguage], ch: I18NContentHolder, ocrResult: OCRResult): Task[Option[String]] =
    ch.category.zip(fieldLang) match {
      case Some((cat, lang)) =>
        I18NHelper.findI18nKey(I18NAPI.Language(lang.value),
          I18NAPI.Category(cat.value),
          ocrResult.ocrValueOpt.getOrElse(ocrResult.correctValueOpt.getOrElse("")))
      case None              => Task.none
    }

  /**
   * A runner failure is returned as Left without validation. A successful read is trimmed and
   * validated, and validation output is always wrapped in Right.
   */
  def runOCR(user: User, ocrHolder: OCRJsonHolder, fh: FieldValidationHolder, ch: I18NContentHolder,
    fieldLocale: Option[I18NLanguage], fieldId: FieldId, bytes: Array[Byte]) = {
    val actualLocale = Util.getLocale(fieldLocale.map(_.value))
    OCRRunner.apply(ocrHolder, fh, bytes) match {
      case Left(msg)  => Task.now(Left(msg))
      case Right(res) => OCRHelper.validate(user, ocrHolder, fieldId, ch, actualLocale, fh, res.value.trim).map(Right(_))
    }
  }

  def getFieldLang(ch: I18NContentHolder, fh: FieldValidationHolder): Task[Option[I18NLanguage]] =
    // Combines the JVM default locale, the content holder and the field's own locale to pick the
    // field language.
    Task.now(I18NContentHelper.getLanguage(Locale.getDefault, ch, fh.locale, None))

  def getFieldValidationHolder(fieldId: FieldId, ocrState: Json): Task[FieldValidationHolder] = Task.now {
    // Takes the first entry in the state's fields array whose FieldId equals fieldId.
    Lenses.FieldsArrLens.getOption(ocrState).getOrElse(Vector.empty)
      .find(j => Lenses.FieldId.getOption(j).contains(fieldId))
      .map(FieldValidationHolder.apply)
      .getOrElse(FieldValidationHolder(Json.obj()))
  }

  def getI18NContentHolder(ocrState: Json): Task[I18NContentHolder] =
    Task.now(I18NContentHelper.getHolderFromState(ocrState))

  /**
   * Two edits are applied to the same parsed elxPublic before a single write: the OCR entry in the
   * group's field array, then the plain form value under the group.
   */
  def addOCRResult(workflowId: String, instanceId: String, group: String, field: String,
    info: CroppedInfo, ocrResult: OCRResult): Task[Either[String, Unit]] = {
    (for {
      iInfo   <- EitherT(WorkflowDB.getWFInstanceInfo(workflowId, instanceId))
      instance <- EitherT(WorkflowDB.loadWorkflowInstance(iInfo))
      pubstr   <- EitherT(Task.now(instance.get[BsonDocument]("elxPublic").map(toJson).toRight("elxPublic not found")))
      pubJson  <- EitherT(Task.now(parse(pubstr).left.map(_.getMessage)))
      json1    <- EitherT(updateFieldArray(group, field, pubJson, info, ocrResult))
      // The stored form value follows getValue's priority order.
      json2    <- EitherT(updateFormField(group, field, json1, getValue(ocrResult)))
      _        <- EitherT(WorkflowDB.updateElxPublic(iInfo, json2))
    } yield ()).value
  }

  def updateElxHostId(workflowId: WorkflowId, id: WorkflowInstanceId, hostId: String): Task[Either[String, Unit]] =
    (for {
      // Unwraps the typed ids to the plain strings WorkflowDB expects.
      info  <- EitherT(WorkflowDB.getWFInstanceInfo(workflowId.value, id.value))
      _     <- EitherT(WorkflowDB.updateElxHostId(info, hostId))
    } yield {}).value

  def updateFieldArray(group: String, field: String, json: Json, info: CroppedInfo,
    result: OCRResult): Task[Either[String, Json]] = Task.now {
    Right(CropRoute.updateFieldArray(json, FieldId(field), Some((info, result)), JsonLenses.OCRFieldsArrLens(group)))
  }

  def updateFormField(group: String, field: String, json: Json, value: String): Task[Either[String, Json]] =
    // Built with Task rather than Task.now, so the edit runs only when the task is executed.
    Task(
      Right(run(Add(JsonPath(s"$group").some, field, Json.fromString(value)))(json))
    )

  /**
   * The priority is i18n key, then OCR value, then corrected value. Example: no key, OCR "12",
   * corrected "13" gives "12".
   */
  def getValue(result: OCRResult): String =
    result.i18nKeyOpt match {
      case Some(value) => value
      case None        => result.ocrValueOpt.orElse(result.correctValueOpt).getOrElse("")
    }

  /**
   * A missing or unparsable "wfiState" yields an empty JSON object, never an error.
   */
  def getState(doc: ETLRecord): Json = {
    doc.get[BsonDocument]("wfiState").map(doc => {
        parse(doc.toJson).toOption.getOrElse(Json.obj())
    }).getOrElse(Json.obj())
  }

  /**
   * Each listed field present in elxEvent replaces the same path in elxPublic wholesale. Absent
   * fields leave the target as it was, and missing sub-documents start empty.
   */
  def addToElxPublic(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPublic = ETLRecord(doc.get[BsonDocument]("elxPublic").getOrElse(BsonDocument()))
    val elxEvent  = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))
    val result    = fields.foldLeft(elxPublic) {
      case (holder, field) =>
        BsonETL.get(elxEvent, field).map(value => {
          BsonETL.put(holder, field, value)
        }).getOrElse(holder)
    }
    doc.updated("elxPublic", result)
  }

  /**
   * Same as addToElxPublic, except that document values are deep-merged by mergeFields instead of
   * replaced.
   */
  def mergeToElxPublic(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPublic = ETLRecord(doc.get[BsonDocument]("elxPublic").getOrElse(BsonDocument()))
    val elxEvent  = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))
    val result    = mergeFields(fields, elxEvent, elxPublic)
    doc.updated("elxPublic", result)
  }

  /**
   * Private counterpart of addToElxPublic, with the same wholesale replacement.
   */
  def addToElxPrivate(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPrivate = ETLRecord(doc.get[BsonDocument]("elxPrivate").getOrElse(BsonDocument()))
    val elxEvent   = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))
    val result     = fields.foldLeft(elxPrivate) {
      case (holder, field) =>
        BsonETL.get(elxEvent, field).map(value => {
          BsonETL.put(holder, field, value)
        }).getOrElse(holder)
    }
    doc.updated("elxPrivate", result)
  }

  /**
   * Private counterpart of mergeToElxPublic.
   */
  def mergeToElxPrivate(fields: List[String], doc: ETLRecord): ETLRecord = {
    val elxPrivate = ETLRecord(doc.get[BsonDocument]("elxPrivate").getOrElse(BsonDocument()))
    val elxEvent   = ETLRecord(doc.get[BsonDocument]("elxEvent").getOrElse(BsonDocument()))
    val result     = mergeFields(fields, elxEvent, elxPrivate)
    doc.updated("elxPrivate", result)
  }

  def getElxParameters(doc: ETLRecord): ETLRecord =
    // An explicit "elxParameters" sub-document wins. Only when it is absent are the parameters
    // derived from the root.
    doc.get[BsonDocument]("elxParameters").map(b => ETLRecord(b)).getOrElse(getElxParametersFromRoot(doc))

  // Root fields without the system fields and any "elx" prefixed field
  def getElxParametersFromRoot(doc: ETLRecord): ETLRecord = {
    val l = List("_id", "workflowId", "states")
    // Example: keys {_id, workflowId, states, amount, elxEvent} reduce to {amount}.
    doc.filterNot{ case (k, _) => l.contains(k) || k.startsWith("elx") }
  }

  def cleanResult(doc: ETLRecord): ETLRecord = {
    val l = List("elxPrivate", "elxHistory")
    // Removes the private and history sections before a record is returned as a result.
    doc.filterNot { case (k, _) => l.contains(k) }
  }

  /**
   * Fields are applied in list order onto to. A field missing in from leaves the target untouched.
   */
  def mergeFields(fields: List[String], from: ETLRecord, to: ETLRecord): ETLRecord =
    fields.foldLeft(to) {
      case (holder, field) =>
        BsonETL.get(from, field).map {
          case value: BsonDocument =>
            BsonETL.get(holder, field) match {
              // Both sides are documents, so they are combined with deepMerge, passing the
              // existing value first and the incoming value second.
              case Some(odoc: BsonDocument) =>
                BsonETL.put(holder, field, BsonETL.deepMerge(odoc, value))
              // A non-document target is replaced by the incoming document.
              case _                        =>
                BsonETL.put(holder, field, value)
            }
          case value                              =>
            BsonETL.put(holder, field, value)
        }.getOrElse(holder)
    }

  /**
   * Produces the extended-JSON date shape, with the milliseconds as a string. For example, ts 1000
   * gives {"$date":{"$numberLong":"1000"}}. The default is read at each call.
   */
  def timestamp(ts: Long = System.currentTimeMillis()): Json =
    Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString(ts.toString)))

  /**
   * Logs at the context's position, then returns a record whose "result" is "failure: " plus msg.
   */
  def errorT(cxt: Context, msg: String): Task[ETLRecord] =
    cxt.logger.errorT(cxt.position, s"failure: $msg").map(_ => ETLRecord("result" -> BsonString("failure: " + msg)))

  /**
   * Same failure record as the logging variant, without logging.
   */
  def errorT(msg: String): Task[ETLRecord] =
    Task.now(ETLRecord("result" -> BsonString("failure: " + msg)))

  def getDocValue(doc: Document, field: String): EitherT[Task, String, String] =
    // Yields the field's string value, or Left "<field> field not found".
    EitherT(Task(doc.get[BsonString](field).map(_.getValue).toRight(s"$field field not found")))

  /**
   * Copies title, i18nCategory, i18nLanguage and elxI18nContent from the instance's elxPublic into
   * the OCR state through Default steps. Category and language are trimmed, missing strings become
   * empty, and missing content uses I18NContentHolder.defaultJSON.
   */
  def augmentI18N(instance: Json, state: Json): Json = {
    run(
      List(
        Default(None, "title", Json.fromString(Lenses.ElxPublicTitle.getOption(instance).getOrElse(""))),
        Default(None, "i18nCategory", Json.fromString(Lenses.ElxPublicI18NCategory.getOption(instance).map(_.trim).getOrElse(""))),
        Default(None, "i18nLanguage", Json.fromString(Lenses.ElxPublicI18NLanguage.getOption(instance).map(_.trim).getOrElse(""))),
        Default(None, "elxI18nContent", Lenses.ElxPublicI18NContent.getOption(instance).getOrElse(I18NContentHolder.defaultJSON))
      )
    )(state)
  }

  def instanceToJson(instance: Document): Task[Either[String, Json]] = Task.now {
    // Converts the whole instance document, not just elxPublic. A parse failure becomes a Left
    // message.
    parse(toJson(instance)).left.map(_.getMessage)
  }

  // Falls back to the OCR value when no corrected value is present
  def normaliseResult(res: OCRResult): OCRResult =
    // Example: corrected None with OCR Some("A1") gives corrected Some("A1"), and the OCR value is
    // unchanged.
    res.copy(correctValueOpt = res.correctValueOpt.orElse(res.ocrValueOpt))

}
