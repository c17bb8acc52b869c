/*
 * Data model for parsed instructions: an ordered list of four sealed cases covering string
 * preprocessing, regex patterns, token aliases and token-sequence postprocessing.
 */
package ambience.datablend.parser

import util.matching.Regex
import ambience.datablend.proc.Token

case class Instructions(
  items: List[Instruction]
)

// Base

sealed trait Instruction

case class PreProcess(
  from: String,
  to: String )
extends Instruction

case class Pattern(
  regex: Regex,
  name: String,
  value: String )
extends Instruction

case class Alias(
  from: Token,
  to: Token )
extends Instruction

case class PostProcess(
  from: List[Token],
  to: List[Token] )
extends Instruction
