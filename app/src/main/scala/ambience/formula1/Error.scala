/*
 * Error values carrying a message, optionally linked to the offending parser token.
 */
package ambience
package formula1

import parser.Tokenizer.Token

sealed trait ErrorType { def msg: String }

final case class Error(msg: String) extends ErrorType
final case class ErrorToken(msg: String, relatedToken: Option[Token] = None) extends ErrorType
