package ambience.datablend.parser

// TODO think about the design here.

// TODO think about a nicer error format or maybe mapping this out into JSON.

case class Errors(items: List[Error])
/**
 * line is the 1-based row passed to parseLine, not a character offset.
 */
case class Error(line: Int, msg: String)
