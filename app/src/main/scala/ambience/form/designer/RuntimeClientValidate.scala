/*
 * Checks a processed form submission and collects one message string per failing field; an empty
 * result means every check passed. validate builds the default mandatory message, loads the regex
 * lookup map, then runs four checks and joins their results in this order: per-part checks,
 * visible multi-value fields that sent no part, repeater item counts, and attachment counts read
 * from workflow JSON. Field checks only run on items that checkModal accepts for the currently
 * open modal. Within a field, the checks run in a fixed order and the first failure is the only
 * message kept.
 */
package ambience.form.designer

import ambience.form.runtime.ServerSideAugmenter.getRegExLookupMap
import ambience.form.{FormItem, Lenses, RepeatHelper}
import ambience.module.UserDB.User
import com.alvator.coredata.JsonProcessor.{Field, JsonPath}
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import ambience.form.designer.RuntimeHandler.{MultiPart, ProcessedPart, SimplePart}
import ambience.form.designer.RuntimeSubmit.ProcessedFormValues

import scala.jdk.CollectionConverters.*

object RuntimeClientValidate:
  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  def validate(user: User, formValues: ProcessedFormValues):Task[List[String]] =
    // The default message is read before the Task runs, so a form without a "root" item still gets
    // a message here.
    val defaultMandatoryInvalidMsg = getDefaultMandatoryInvalidMsg(formValues)

    for
      regexLookupMap <- getRegExLookupMap()
      // The synchronous checks are wrapped in Task so they run one after another once the regex
      // map has loaded. A failure in any step fails the whole Task instead of returning a partial
      // list.
      validatedFormParts <- Task(validateFormParts(formValues, defaultMandatoryInvalidMsg, regexLookupMap))
      validatedMultiSelectVisible <- Task(validateFormMultiSelectVisible(formValues, defaultMandatoryInvalidMsg))
      validatedRepeater <- Task(validateRepeater(formValues))
      validatedAttachment <- validateAttachment(user, formValues)
    yield validatedFormParts ++ validatedMultiSelectVisible ++ validatedRepeater ++ validatedAttachment

  /**
   * Each part is matched to its form item by local id. Parts with no form item, items rejected by
   * checkModal, and item types not listed below all produce no message.
   */
  def validateFormParts(formValues: ProcessedFormValues, defaultMandatoryInvalidMsg:String, regexLookupMap: Map[String, String]): List[String] =
    import formValues.*

    parts.flatMap { part => // at most one error per part (flatMap with Option)
      val id = RepeatHelper.getLocalId(part.name)
      formMap.get(id) match
        case Some(fi: FormItem) =>
          if checkModal(formValues, fi) then
            fi.itemType match
              case "dataset-chooser" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "formatted-number-input" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg) match
                  case err@Some(_) => err
                  // A value that is blank after trimming skips the number check, so an optional
                  // empty number passes. Only non-blank values go to numberValidate.
                  case None => if part.value.asString().getValue.trim.isEmpty then None else numberValidate(part, fi)

              case "int-input" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "text-area" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg) match
                  case err @ Some(_) => err
                  case None => maxLengthValidate(part, fi)

              case "select" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "date-input" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "dataset-picker" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "dataset-select" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "radio-button" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "text-input" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg) match
                  case err @ Some(_) => err
                  case None =>
                    // The input type defaults to "text" when the item sets none. Only "file"
                    // inputs skip the length limit.
                    val inputType = Lenses.InputType.getOption(fi.json).getOrElse("text")

                    if inputType != "file" then maxLengthValidate(part, fi) else None

              case "dataset-checkbox" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "year-input" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "user-chooser" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "multi-select" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "checkbox" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "dataset-multi-select" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg)

              case "text-regex-input" =>
                mandatoryValidate(mandatory, part, fi, defaultMandatoryInvalidMsg) match
                  case err @ Some(_) => err
                  // The regex check only runs on a non-empty value, and that value is not trimmed,
                  // so whitespace-only input is still tested. The length limit is checked only
                  // after the regex passes.
                  case None =>
                    (if part.value.asString().getValue.isEmpty then None else regexValidate(part, fi, regexLookupMap)) match
                      case err @ Some(_) => err
                      case None => maxLengthValidate(part, fi)

              case _ => None
          else None

        case None => None
    }

  /**
   * Looks only at multi-value fields that are visible and not hidden or disabled. If such a field
   * sent no part at all, an empty MultiPart is built for it so that mandatoryValidate sees it as
   * empty.
   */
  def validateFormMultiSelectVisible(formValues: ProcessedFormValues, defaultMandatoryInvalidMsg: String): List[String] =
    import formValues.*

    // map to validate error
    multiselectVisible.diff(hiddenOrDisabled).flatMap { mv => // at most one error per field (flatMap with Option)
      // Fields that did send a part were already handled by validateFormParts, so they are skipped
      // here to avoid a second message.
      parts.find(p => p.name == mv) match
        case Some(v) => None
        case None =>
          val id = RepeatHelper.getLocalId(mv)

          formMap.get(id) match
            case Some(fi: FormItem) =>
              if checkModal(formValues, fi) then
                fi.itemType match
                  case "dataset-checkbox" =>
                    mandatoryValidate(mandatory, MultiPart(mv, org.mongodb.scala.bson.BsonArray()), fi, defaultMandatoryInvalidMsg)

                  case "multi-select" =>
                    mandatoryValidate(mandatory, MultiPart(mv, org.mongodb.scala.bson.BsonArray()), fi, defaultMandatoryInvalidMsg)

                  case "checkbox" =>
                    mandatoryValidate(mandatory, MultiPart(mv, org.mongodb.scala.bson.BsonArray()), fi, defaultMandatoryInvalidMsg)

                  case "dataset-multi-select" =>
                    mandatoryValidate(mandatory, MultiPart(mv, org.mongodb.scala.bson.BsonArray()), fi, defaultMandatoryInvalidMsg)

                  case _ => None
              else None

            case None => None
    }.toList

  /**
   * Each part whose name ends in "elx.repeater" counts as one item, grouped by repeater id. A
   * repeater with no such parts counts as 0 items, so its minItems rule still applies. checkModal
   * is not used here; only hidden or disabled repeaters are skipped.
   */
  def validateRepeater(formValues: ProcessedFormValues): List[String] =
    import formValues.*

    val repeaterParts = parts.filter(p => p.name.endsWith("elx.repeater"))
      .groupBy(p => getRepeaterId(p.name))

    formMap.values.filter(_.itemType == "repeater")
      .filter(fi => !hiddenOrDisabled.contains(fi.id))
      .flatMap { repeater => // at most one error per repeater (flatMap with Option)
        repeaterParts.get(repeater.id) match
          case Some(v) =>
            minItemsValidate(repeater, v.length) match
              case err@Some(_) => err // jump out at first error
              case None => maxItemsValidate(repeater, v.length)
          case None =>
            // minItems, maxItems validation
            minItemsValidate(repeater, 0) match
              case err@Some(_) => err // jump out at first error
              case None => maxItemsValidate(repeater, 0)
      }.toList

  /**
   * The workflow ids come from special parts and fall back to "" when absent. Attachment fields
   * that are hidden or disabled are left out before the count is taken.
   */
  def validateAttachment(user: User, formValues: ProcessedFormValues): Task[List[String]] =
    import formValues.*

    val workflowId = parts.find(_.name == "elx.workflowId").map(_.value.asString.getValue).getOrElse("")
    val workflowInstanceId = parts.find(_.name == "elx.workflowInstanceId").map(_.value.asString.getValue).getOrElse("")

    val attachment = formMap.values.filter(fi => fi.itemType == "attachments" && !hiddenOrDisabled.contains(fi.id))
    for
      optJson <- WorkflowIntegration.loadWorkflowJson(user, workflowId, workflowInstanceId)
      // When no workflow JSON is found, an empty object is used, so every attachment count is 0
      // and only minItems can fail.
      json <- optJson match
                case Some(json) => Task(json)
                case None => Task(Json.obj())

        // calculate attachment count
      attachmentCnt <- Task(attachment.map(att => {
        val resAtt = getAttachmentCount(json, att.id)
        (att, resAtt)
      }))

        // validate minItems, maxItems
      error <- Task(attachmentCnt.flatMap{ case(fi, attCount) =>
          // validate minItems, maxItems validation
        minItemsValidate(fi, attCount) match
          case err@Some(_) => err // jump out at first error
          case None => maxItemsValidate(fi, attCount)
        }.toList)
    yield error

  /**
   * For example, field id "a.b" on {"a":{"b":[1,2]}} gives 2. A missing path or a value that is
   * not an array gives 0.
   */
  def getAttachmentCount(json: Json, fieldId:String): Int =
    val path = createPath(fieldId)
    json.hcursor.replay(path.revOps).focus.flatMap(_.asArray).getOrElse(Vector.empty).length

  // builds a path from a dot-separated field name
  def createPath(name: String): JsonPath =
    // For example, "a.b.c" folds to Field("a") / "b" / "c". A name made only of dots splits to an
    // empty list, which is why the Nil case exists.
    name.split('.').toList match
      case Nil => JsonPath(None, Field(""))
      case head :: Nil => JsonPath(None, Field(head))
      case head :: tail => tail.foldLeft(JsonPath(None, Field(head))) { case (p, seg) => p / seg }

  /**
   * A message is produced only when the part's name is in the mandatory set and its value is
   * empty. A SimplePart is empty if it is blank after trimming, a MultiPart if its array has no
   * elements, and any other part kind never counts as empty.
   */
  def mandatoryValidate(mandatoryList: Set[String], part: ProcessedPart, fi: FormItem, defaultMandatoryInvalidMsg: String):Option[String] =
    // check if empty
    val isEmpty = part match
      case SimplePart(_, value) => value.getValue.trim.isEmpty
      case MultiPart(_, value) => value.asScala.map(_.asString().getValue).toList.isEmpty
      case _ => false

    if mandatoryList.contains(part.name) && isEmpty then
      Some(s"Field ${part.name}: ${getMandatoryInvalidMsg(fi, defaultMandatoryInvalidMsg)}")
    else None

  /**
   * In "lookup" mode the item names a pattern in regexLookupMap; an unknown name gives an empty
   * regex, which skips the check. In any other mode the item's own regex is used. String.matches
   * must match the whole value, so "[0-9]+" rejects "12a".
   */
  def regexValidate(part: ProcessedPart, fi: FormItem, regexLookupMap: Map[String, String]):Option[String] =
    val value = part.value.asString().getValue
    val regexMode = Lenses.RegexMode.getOption(fi.json).getOrElse("text")
    val regex = if regexMode == "lookup" then
      val regexLookup = Lenses.RegexLookup.getOption(fi.json).getOrElse("")

      regexLookupMap.get(regexLookup) match
        case Some(value) => value
        case None => ""
    else Lenses.Regex.getOption(fi.json).getOrElse("")

    if regex.nonEmpty && !value.matches(regex) then
      Some(s"Field ${part.name}: ${getRegexInvalidMsg(fi)}")
    else None

  def getDefaultMandatoryInvalidMsg(formValues: ProcessedFormValues): String =
    // A missing "root" item falls back to FormItem.Empty.
    val fi = formValues.formMap.getOrElse("root", FormItem.Empty)
    val defaultMandatoryInvalidMsg = Lenses.MandatoryFieldInvalidMessage.getOption(fi.json).getOrElse("").trim

    if defaultMandatoryInvalidMsg.isEmpty then s"${Char.box(0x00A0)}" // &nbsp;
    else defaultMandatoryInvalidMsg

  /**
   * A field's own message, when non-blank after trimming, overrides the form-wide default.
   */
  def getMandatoryInvalidMsg(fi: FormItem, defaultMandatoryInvalidMsg: String): String =
    val fieldMessage = Lenses.MandatoryFieldInvalidMessage.getOption(fi.json).getOrElse("").trim

    if fieldMessage.isEmpty then
      defaultMandatoryInvalidMsg
    else
      fieldMessage

  /**
   * Falls back to a non-breaking space, the same as the mandatory default, when the item has no
   * validation message.
   */
  def getRegexInvalidMsg(fi: FormItem): String =
    val invalidmsg = Lenses.ValidationMessage.getOption(fi.json).getOrElse("").trim

    if invalidmsg.isEmpty then s"${Char.box(0x00A0)}" // &nbsp;
    else invalidmsg

  /**
   * Finds the parent by comparing every item's index with fi.parent, which is a linear scan.
   */
  def parent(fv: ProcessedFormValues, fi: FormItem):Option[FormItem] =
    fv.formMap.values.find(_.index == fi.parent)

  /**
   * The chain is built lazily, so callers using contains stop at the first match. It ends only
   * when a parent lookup fails, so parent links must not form a cycle.
   */
  def ancestors(fv: ProcessedFormValues, fi: FormItem):LazyList[FormItem] =
    parent(fv, fi) match
      case Some(p) => p #:: ancestors(fv, p)
      case None => LazyList()

  /**
   * Only the head of currentModal counts: with a modal open, only items nested under it are
   * validated.
   */
  def checkModal(fv: ProcessedFormValues, fi: FormItem):Boolean =
    fv.currentModal.headOption match
      case Some(modal) =>
        // modal case
        ancestors(fv, fi).map(_.id).contains(modal)
      case None =>
        // non-modal case
        // if it belongs to any modal, then skip, validate only if not belongs to any modal
        !ancestors(fv, fi).map(_.itemType).contains("modal-dialog")

  def getRepeaterId(id: String): String =
    val idx = id.indexOf('@')
    id.substring(0, idx + 1).stripSuffix("@")

  /**
   * The limit is stored as text. A missing or non-numeric value skips the check. For example,
   * minItems "2" with total 1 fails.
   */
  def minItemsValidate(fi: FormItem, total: Int): Option[String] =
    // validate minItems validation
    val minItems = Lenses.MinItems.getOption(fi.json).getOrElse("").toIntOption

    minItems match
      case Some(v) if total < v => Some(s"Field ${fi.id}: Must have at least $v item(s)")
      case _ => None

  /**
   * A missing or non-numeric maxItems skips the check. For example, "3" with total 4 fails.
   */
  def maxItemsValidate(fi: FormItem, total: Int): Option[String] =
    // validate maxItems validation
    val maxItems = Lenses.MaxItems.getOption(fi.json).getOrElse("").toIntOption

    maxItems match
      case Some(v) if total > v => Some(s"Field ${fi.id}: Cannot be more than $v item(s)")
      case _ => None

  /**
   * Each line break counts as one character: "ab\r\ncd" becomes "ab cd", which has length 5 and
   * fails when maxLength is 4. A non-numeric limit skips the check.
   */
  def maxLengthValidate(part: ProcessedPart, fi: FormItem):Option[String] =
    // eliminate newline, tab
    val value = part.value.asString().getValue.replaceAll("\r\n|\n|\r|\t"," ")
    val maxLength = Lenses.MaxLength.getOption(fi.json).getOrElse("")

    maxLength.toIntOption match
      case Some(length) if value.length > length => Some(s"Field ${part.name}: only $length characters allowed")
      case _ => None

  def numberValidate(part: ProcessedPart, fi: FormItem):Option[String] =
    val value = part.value.asString().getValue
    val decimalPlaces = Lenses.DecimalPlaces.getOption(fi.json).getOrElse(0)

    value.toDoubleOption match
      case Some(_) =>
        if decimalPlaces == 0 && value.contains(".") then Some(s"Field ${part.name}: invalid number")
        else None
      case None => Some(s"Field ${part.name}: invalid number")
