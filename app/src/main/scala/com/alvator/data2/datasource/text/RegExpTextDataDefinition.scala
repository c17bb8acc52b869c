/*
 * Parses text lines with a regular expression into data records, optionally only within a block of
 * lines opened by a start pattern and closed by a stop pattern. startParsing compiles the three
 * patterns after context substitution and sets the matching flag. parseLine gates each line on
 * that flag, and processLine copies capture groups into record columns in order. endParsing clears
 * the compiled state, so startParsing must run before lines are fed. inferSchema builds a
 * string-typed schema with one column per capture group.
 */
package com.alvator.data2
package datasource.text

import sourcecode._
import scala.util.Try
import java.util.regex._

import com.alvator.arch.{LoggingHelper2, StringUtil}

final case class RegExpTextDataDefinition(
    patternString: String,
    startPatternString: String,
    stopPatternString: String)
  extends TextDataDefinition with LoggingHelper2 {
   
  val name = "Text-RegExp"

  /**
   * Counts parse failures across all lines processed; it is reset only when it reaches
   * TextDataDefinition.MaxErrorCount and the exception is thrown.
   */
  private var errorCount = 0
  private var pattern: Option[Pattern] = None
  private var startPattern: Option[Pattern] = None
  private var stopPattern: Option[Pattern] = None
  private var matching = false
  
  override def cloneDefinition(): TextDataDefinition = copy()
  
  override def startParsing(cxt: PushContext, src: TextDataSource): Unit = {
    pattern = compile(cxt, patternString)
    startPattern = compile(cxt, startPatternString)
    stopPattern = compile(cxt, stopPatternString)
    // With no start pattern, whether empty or failing to compile, every line is processed from the
    // first.
    matching = startPattern.isEmpty
  }  
  
  // Lines are only processed between a start pattern match and a stop pattern match
  def parseLine(line: String, rec: DataRecord): Boolean = {
    // The start and stop lines themselves are never passed to processLine. With a stop pattern but
    // no start pattern, all lines after the first stop match are skipped.
    if(!matching) {
      startPattern match {
        case Some(sp) =>
          if(sp.matcher(line).find) matching = true
          false
        case _ => 
          false
      }
    }
    else {
      stopPattern match {
        case Some(sp) =>
          if(sp.matcher(line).find) {
            matching = false
            false
          }
          else processLine(line, rec)
        case _ => 
          processLine(line, rec)
      }
    }
  }

  def processLine(line: String, rec: DataRecord): Boolean = 
    pattern match {
      case Some(sp) =>
        val matcher = sp.matcher(line)
    
        if(matcher.find) {
          val schema   = rec.getSchema
          val colCount = schema.getColumnCount
          
          // Capture group i+1 fills column i, so with pattern "(\d+) (\w+)" and line "7 ab" column
          // 0 gets "7" and column 1 gets "ab".
          for(i <- 0 until colCount) {
            val data = matcher.group(i + 1)
            try {
              rec.setData(i, schema.parse(schema.getColumnType(i), data))
            }
            catch {
              case ex: Exception =>
                errorCount += 1
                log.warn(s"Unable to parse ${schema.getColumnName(i)}: $ex")
                // A failing column is left null while the rest of the line is still stored, and
                // the line still returns true.
                rec.setData(i, null)
            }
          }
          if(errorCount >= TextDataDefinition.MaxErrorCount) {
            errorCount = 0
            throw new DataException("Too many parse errors")
          }
          true
        }
        else false
      case _ =>
        false
    }
  
  override def endParsing(): Unit = {
    pattern      = None
    startPattern = None
    stopPattern  = None
    matching     = false
  }
  
  def inferSchema(
      optHeader: Option[String], optLine: Option[String], previous: DataSchema): DataSchema = {
    
    val pattern = compile(new DefaultPushContext, patternString)
    val count = pattern match {
      // groupCount depends only on the pattern, so matching against an empty string is enough to
      // read it.
      case Some(sp) => sp.matcher("").groupCount
      case None => 0
    }
    val cols = for(i <- 0 until count) yield "Field" + (i + 1)
    val types = for(i <- 0 until count) yield DataType.STRING
    
    new DataSchema(true, cols.toArray, types.toArray)
  }
  
  override def extractParameters(arguments: ArgumentMap): Unit = {
    arguments.extractParameters(patternString)    
    arguments.extractParameters(startPatternString)    
    arguments.extractParameters(stopPatternString)    
  }
  
  /**
   * An empty string, or one that fails to compile, yields None, which callers treat as no pattern.
   */
  private def compile(cxt: PushContext, s: String): Option[Pattern] =
    if(StringUtil.notEmpty(s)) {
      val compiled = Try(Pattern.compile(cxt.substitute(s)))
      compiled.failed.foreach(ex => log.warn(s"Unable to compile pattern '$s': $ex"))
      compiled.toOption
    } else None
}
