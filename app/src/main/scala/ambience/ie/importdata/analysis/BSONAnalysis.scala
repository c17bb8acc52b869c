/*
 * Infers which column types each field of an imported temporary collection could take, by
 * streaming its documents and narrowing a per-field set of type flags. run folds every document
 * into one State whose fieldMap is updated in place. For each document, initState registers
 * first-seen fields with a fresh TypeAnalysis, and test then pipes each value through the test*
 * checks in a fixed order, ending with detectType. The test* checks only ever switch a flag off,
 * and null values never switch off any flag except isNull. buildResult turns the final map into
 * ImportModel fields.
 */
package ambience.ie.importdata.analysis

import ambience.ie.db.ImportDB
import ambience.importdata.ImportModel
import ambience.ie.importdata.analysis.Analysis.{Field, State, TypeAnalysis}
import com.alvator.arch.Elixir.get
import monix.eval.Task
import org.bson.{BsonType, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.Try

object BSONAnalysis extends Analysis {

  /**
   * Lazy, so the ImportDB lookup runs only when run first reads data, not when the object is
   * initialised.
   */
  lazy val importDB = get[ImportDB]

  /**
   * An empty collection folds to the initial State(), so buildResult receives an empty key list.
   */
  def run(tempCollection: String): Task[List[ImportModel.Field]] =
    importDB.readTempData(tempCollection)
      .foldLeftL(State())(testDocument(_, _))
      .map(state => buildResult(state.fieldMap.keys.toList, state))

  /**
   * Returns the same State instance it received, after mutating its fieldMap; the fold in run
   * relies on this to carry results between documents.
   */
  def testDocument(s: State, doc: Document): State = {
    val state = initState(s, doc)
    // The mapped list is discarded; only the updates test makes to state.fieldMap matter.
    doc.toList.map { case (name, bv) => test(Field(name), bv, state) }
    state
  }

  /**
   * A field missing from a later document keeps its earlier analysis, because only keys not yet in
   * fieldMap are added.
   */
  private def initState(s: State, doc: Document): State = {
    val docFields = doc.keySet.map(Field(_))
    // Skipping known fields keeps analyses narrowed by earlier documents from being reset to a
    // fresh TypeAnalysis.
    val newFields = docFields.filterNot(s.fieldMap.keySet.contains)

    newFields.foreach(f => s.fieldMap += f -> TypeAnalysis())
    s
  }

  // Runs every type check in turn; the analysis is stored only when it changed.
  private def test(field: Field, data: BsonValue, state: State): Unit =
    state.fieldMap.get(field).foreach { analysis =>
      // Each check takes the previous check's output, so a flag cleared early stays cleared for
      // the rest of the chain.
      val fn = (testString(data) _)
        .andThen(testInt32(data) _)
        .andThen(testInt64(data) _)
        .andThen(testDouble(data) _)
        .andThen(testDecimal(data) _)
        .andThen(testTimestamp(data) _)
        .andThen(testDate(data) _)
        .andThen(testTime(data) _)
        .andThen(testBoolean(data) _)
        .andThen(testObjectId(data) _)
        .andThen(testDocument(data) _)
        .andThen(testArray(data) _)
        .andThen(testBinary(data) _)
        .andThen(testNull(data) _)
        .andThen(detectType(data))

      val result = fn(analysis)

      if (result != analysis) state.fieldMap(field) = result
    }

  private def testString(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.string) {
      import BsonType._
      // Only scalar types that render as text keep the flag. A DATE_TIME, ObjectId, document or
      // array value clears it.
      val canBeString = data.getBsonType match {
        case STRING | BOOLEAN => true
        case INT32 | INT64    => true
        case DOUBLE | DECIMAL128  => true
        case TIMESTAMP        => true
        case _ => false
      }
      if (canBeString || data.isNull) analysis
      else analysis.copy(string = false)
    } else analysis

  private def testBoolean(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.boolean) {
      // A boolean stored as text also keeps the flag when StringUtils.isBoolean accepts it.
      if (data.isBoolean || data.isNull || StringUtils.isBoolean(data)) analysis
      else analysis.copy(boolean = false)
    } else analysis

  private def testInt32(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.int32) {
      // Wider numeric types keep the flag only when NumberUtils.isInt32 accepts the value. For
      // example, an INT64 value passes only if that check succeeds.
      if (data.isInt32 || data.isNull) analysis
      else if (data.isInt64 && NumberUtils.isInt32(data.asInt64)) analysis
      else if (data.isDouble && NumberUtils.isInt32(data.asDouble)) analysis
      else if (data.isDecimal128 && NumberUtils.isInt32(data.asDecimal128)) analysis
      else if (StringUtils.isInt32(data)) analysis
      else analysis.copy(int32 = false)
    } else analysis

  private def testInt64(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.int64) {
      // Int32 values always fit in int64, so both integer types are accepted without a range
      // check.
      if (data.isInt64 || data.isInt32) analysis
      else if (data.isDouble && NumberUtils.isInt64(data.asDouble)) analysis
      else if (data.isDecimal128 && NumberUtils.isInt64(data.asDecimal128)) analysis
      else if (StringUtils.isInt64(data) || data.isNull) analysis
      else analysis.copy(int64 = false)
    } else analysis

  private def testDouble(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.double) {
      // Decimal128 values keep the flag only if NumberUtils.isDouble accepts them, while all other
      // numeric types pass directly.
      if (data.isDouble || data.isInt64 || data.isInt32) analysis
      else if (data.isDecimal128 && NumberUtils.isDouble(data.asDecimal128())) analysis
      else if (StringUtils.isDouble(data) || data.isNull) analysis
      else analysis.copy(double = false)
    } else analysis

  private def testDecimal(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.decimal) {
      // Every BSON numeric type is accepted here, so the decimal flag survives any mix of numbers.
      if (data.isDecimal128 || data.isDouble || data.isInt64 || data.isInt32) analysis
      else if (StringUtils.isDecimal(data) || data.isNull) analysis
      else analysis.copy(decimal = false)
    } else analysis

  private def testTimestamp(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.timestamp) {

      // Numbers are checked by converting them to a long. If NumberUtils.toExactLong throws, Try
      // yields None and the flag is cleared.
      if(data.isNumber) {
        Try {
          data.getBsonType match {
            case BsonType.DOUBLE => NumberUtils.toExactLong(data.asDouble())
            case BsonType.INT64 => data.asInt64().getValue
            case BsonType.INT32 => data.asInt32().getValue.toLong
            case BsonType.DECIMAL128 => NumberUtils.toExactLong(data.asDecimal128())
            case _ => NumberUtils.toExactLong(data.asDouble())
          }

        }.toOption match {
          case Some(value) =>
            Try(new java.util.Date(value)).toOption.map( _ => analysis).getOrElse(analysis.copy(timestamp = false))
          case _ =>
            analysis.copy(timestamp = false)
        }
      }
      else if (isTimestamp(data) || data.isNull) analysis
      else analysis.copy(timestamp = false)

    } else analysis

  private def testDate(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.isoLocalDate) {
      if (StringUtils.isDate(data) || data.isNull) analysis
      else analysis.copy(isoLocalDate = false)
    } else analysis


  private def testTime(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis =
    if (analysis.isoLocalTime) {
      if (StringUtils.isTime(data) || data.isNull) analysis
      else analysis.copy(isoLocalTime = false)
    } else analysis

  private def testNull(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis = {
    // A single non-null value anywhere in the collection clears isNull for good.
    if (analysis.isNull && !data.isNull) analysis.copy(isNull = false)
    else analysis
  }

  private def testObjectId(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis = {
    // Null is checked first in this and the three checks below, so nulls never clear the objectId,
    // document, array or binary flags.
    if (data.isNull) analysis
    else if (analysis.objectId && !data.isObjectId) analysis.copy(objectId = false)
    else analysis
  }

  private def testDocument(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis = {
    if (data.isNull) analysis
    else if (analysis.document && !data.isDocument) analysis.copy(document = false)
    else analysis
  }

  private def testArray(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis = {
    if (data.isNull) analysis
    else if (analysis.array && !data.isArray) analysis.copy(array = false)
    else analysis
  }

  private def testBinary(data: BsonValue)(analysis: TypeAnalysis): TypeAnalysis = {
    if (data.isNull) analysis
    else if (analysis.binary && !data.isBinary) analysis.copy(binary = false)
    else analysis
  }

  /**
   * Public so that code outside this fold can apply the same timestamp rule.
   */
  def isTimestamp(data: BsonValue): Boolean = data.isTimestamp || data.isDateTime || StringUtils.isTimestamp(data)
}
