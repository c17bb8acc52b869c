package ambience.datablend.parser

// ******************                     TODO                     *******************
// TODO: Quick and dirty parser. We should consider an OSS solution here.
//       Would prefer to use a mainstream Scala solution to keep it simple for
//       newcomers to the language.
// TODO: Tokenizer blueprint. Move into generic functions later.
// ************************************************************************************

import ambience.datablend.proc.{Token => T}
import ambience.datablend.parser.{ Parser => Self }

import scala.collection.mutable.ListBuffer

object Parser {

  /**
   * Char.isWhitespace is false for U+00A0, so tokenize treats it as a separator explicitly.
   */
  val NonBreakingSpace = 160.toChar

  def main(args: Array[String]): Unit = {
    println {
      Self.compile("PATTERN \"(([0-9\\.]+)[ ]?M?L)\"        Volume \"#1X$2\" ")
    }

    println (
      " ".charAt(0).isWhitespace
    )

  }

  def compile(s: String): Either[Errors, Instructions] = {
    // Blank lines are removed before numbering, so row counts only non-empty lines.
    val lines = s.split("\n").map(_.trim).filter(_.length > 0)
    // Line numbers start at 1.
    val results = lines.zipWithIndex.map { case (line, idx) => parseLine(line, idx + 1) }
    val errors = results.flatMap(_.fold(Some(_), _ => None))

    // Any failing line discards every parsed instruction; all errors are reported together.
    if (errors.nonEmpty) {
      Left(Errors(errors.toList))
    } else {
      Right(Instructions(results.flatMap(_.fold(_ => None, Some(_))).toList))
    }
  }

  /** Parse a line and return a corresponding Instruction or Error.
   *
   *  @param line The line to parse.
   *  @param row Line number (starting with 1, not zero) of the line in the file.
   *  @return An instruction on success or an error.
   */
  def parseLine(line: String, row: Int): Either[Error, Instruction] = {

    val tokens = tokenize(line)

    try {
      tokens match {
        case "PREPROCESS" :: from :: to :: Nil =>
          Right(PreProcess(from, to))
        case "PATTERN" :: regex :: name :: value :: Nil =>
          // An invalid regex throws here and becomes the generic error below.
          Right(Pattern(regex.r, name, value)) // we can fail here now
        case "ALIAS" :: from :: to :: Nil =>
          Right(Alias(T.Word(from), T.Word(to)))
        case "POSTPROCESS" :: from :: to :: Nil =>
          // TODO: this is very gimmicky
          val f = from.split(" ").map(_.trim).filter(_.nonEmpty).map(T.Word(_)).toList
          val t = to.split(" ").map(_.trim).filter(_.nonEmpty).map(T.Word(_)).toList
          Right(PostProcess(f, t))
        case _ =>
          Left(Error(row, s"Can't parse line: $line"))
      }
    } catch {
      // TODO: Quick hack. Hook into the proper exception.
      case e: Exception => Left(Error(row, s"Error in line: $line"))
    }

  }

  /** Tokenize string into individual units.
   *
   *  Also supports string literals using the double quote with an embedded
   *  escape character.
   *
   *  @param line String input to tokenize.
   *  @return List of individual tokens.
   */
  def tokenize(line: String): List[String] = {
    var pos = 0
    var inQuotes = false
    val tokens = new ListBuffer[String]()
    val current = new StringBuilder
    while (pos < line.length) {
      val c = line.charAt(pos)
      pos += 1
      // A backslash copies the next character literally, inside or outside quotes; a trailing
      // backslash is dropped.
      if (c == '\\') {
        if (pos < line.length) {
          current += line.charAt(pos)
          pos += 1
        }
      } else if (!c.isWhitespace && c != NonBreakingSpace || inQuotes) {
        // A closing quote emits a token even when empty, so "" yields an empty argument.
        if (c == '"' && inQuotes) {
          tokens += current.toString()
          current.clear()
          inQuotes = false
        } else if (c == '"' && !inQuotes) {
          // Text before an opening quote is not flushed, so ab"c d" becomes one token.
          inQuotes = true
        } else {
          current += c
        }
      } else if (current.length > 0) {
        tokens += current.toString()
        current.clear()
      }
    }
    // An unclosed quote still emits its collected text here.
    if (current.nonEmpty) {
      tokens += current.toString()
    }
    tokens.toList
  }
}
