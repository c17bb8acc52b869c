package ambience
package etl
package string

import scala.annotation.targetName

import ambience.bson.BsonETL
import com.alvator.arch.LogMessage
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/** The string steps, and the reading of a string field they share. */
object StringCategory extends ETLNodeCategory {

  lazy val all: List[Builder] =
    List(Accumulate, Count, DecodeLDIF, Drop, Extract, ExtractFromHTML, ExtractFromMarkers, ExtractNRIC, First,
      IndexOf, Join, Last, LastIndexOf, LeftPad, Merge, RemoveControlCharacters, RemoveEmptyStrings, Replace,
      ReplaceRegExp, RightPad, Similarity, Slice, Slices, Split, Substitute, TrimRegExp)

  lazy val definition: ETLStepCategory =
    ETLStepCategory("Category.string", all.map(_.stepType))

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)

  type StringOp = (ETLRecord, String) => Task[ETLRecord]

  /**
   * Gives fn the record and the string its field holds. A record whose field is missing or holds
   * another type passes through unchanged, with a debug entry in the log.
   */
  def getString(cxt: Builder.Context, field: String, fn: StringOp)(doc: ETLRecord): Task[ETLRecord] =
    BsonETL.get(doc, field) match {
      case Some(s: BsonString) => fn(doc, s.getValue)
      case Some(value)         => cxt.logRecord(doc, LogMessage.Debug(s"$field contains $value. A string is expected"))
      case None                => cxt.logRecord(doc, LogMessage.Debug(s"$field does not exist"))
    }

  // The same, in the forms the steps call it

  @targetName("getStringWithDoc")
  def getString(cxt: Builder.Context, field: String, fn: StringOp, doc: ETLRecord): Task[ETLRecord] =
    getString(cxt, field, fn)(doc)

  @targetName("getStringOpDoc")
  def getString(cxt: Builder.Context, field: String)(fn: StringOp, doc: ETLRecord): Task[ETLRecord] =
    getString(cxt, field, fn)(doc)

  @targetName("getStringOp")
  def getString(cxt: Builder.Context, field: String)(fn: StringOp): ETLRecord => Task[ETLRecord] =
    getString(cxt, field, fn)

  @targetName("getStringCxt")
  def getString(cxt: Builder.Context)(field: String)(fn: StringOp): ETLRecord => Task[ETLRecord] =
    getString(cxt, field, fn)

  @targetName("getStringCxtOp")
  def getString(cxt: Builder.Context)(field: String, fn: StringOp): ETLRecord => Task[ETLRecord] =
    getString(cxt, field, fn)

  /** Without a context: a record whose field is missing or holds another type passes through unchanged. */
  @targetName("getStringQuiet")
  def getString(field: String, fn: StringOp): ETLRecord => Task[ETLRecord] = doc =>
    BsonETL.get(doc, field) match {
      case Some(s: BsonString) => fn(doc, s.getValue)
      case _                   => Task.now(doc)
    }
}
