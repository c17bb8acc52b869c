/*
 * Splits a character stream holding one top-level JSON array of objects into one Chunk per object,
 * emitted as a Monix Observable. A stack of State values, innermost first, tracks where the reader
 * is: Start until '[', InArray between elements, one NestedObject per open brace, and InString
 * inside quoted text. The inner loop reads one character at a time and appends object characters
 * to a buffer. When the outermost object closes, it emits that buffer and continues through split
 * with a fresh buffer. Malformed input ends the stream with a single Error rather than an
 * exception.
 */
package com.alvator.json

import java.io.{BufferedReader, InputStream, InputStreamReader}

import monix.reactive.Observable

import scala.annotation.tailrec

object JsonSplitter {
    sealed trait Item
    final case class Error(value: String) extends Item
    final case class Chunk(value: String) extends Item

    sealed trait State
    case object Start        extends State
    case object End          extends State
    case object InArray      extends State
    case object NestedObject extends State
    case object InString     extends State

    // Emits each object of a top-level JSON array as a separate Chunk
    def split(in: InputStream): Observable[Item] = {
        val buffer = new StringBuilder
        val sr = new BufferedReader(new InputStreamReader(in))

        split(sr, buffer, List(Start))
    }

    def split(sr: BufferedReader, buffer: StringBuilder, state: List[State]): Observable[Item] =
        @tailrec
        def loop(buf: StringBuilder, st: List[State]): Observable[Item] = {
            val ch = sr.read()
            // End of input is accepted only once ']' has moved the stack to End. Otherwise the
            // current stack is reported.
            if (ch == -1) {
                if (st == List(End))
                    Observable.empty[Item]
                else
                    Observable.now(Error(s"Unexpected end of input in $st"))
            }
            else if ((inString(st) || !(ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t'))) {
                st match {
                    case Start :: Nil      if ch == '['  => loop(buf, List(InArray))
                    case Start :: Nil                    => Observable.now(Error("Expected ["))

                    case End :: Nil                      => Observable.now(Error(s"Trailing characters ($ch) after ']'"))

                    case InArray :: Nil    if ch == '{'  =>
                        loop(buf.append(ch.toChar), NestedObject :: st)
                    case InArray :: Nil    if ch == ','  => loop(buf, st)
                    // ']' is only recognised at array level, so a bracket inside an object is
                    // simply appended to the buffer.
                    case InArray :: Nil    if ch == ']'  => loop(buf, List(End))
                    case InArray :: Nil                  => Observable.now(Error("Expected {"))

                    case NestedObject :: _ if ch == '{'  =>
                        loop(buf.append(ch.toChar), NestedObject :: st)
                    case NestedObject :: _ if ch == '\"' =>
                        loop(buf.append(ch.toChar), InString :: st)

                    // For input [{"a":{}} the stack is NestedObject::NestedObject::InArray. The
                    // first '}' pops to NestedObject::InArray and is appended. The second '}'
                    // finds InArray beneath it and emits {"a":{}}.
                    case NestedObject :: tail if ch == '}' =>
                        tail match {
                            case InArray :: _ => Observable.now(Chunk(buf.append("}").toString)) ++
                                                        split(sr, new StringBuilder, tail)
                            case _            => loop(buf.append(ch.toChar), tail)
                        }

                    case NestedObject :: tail            =>
                        loop(buf.append(ch.toChar), st)

                    // The escaped character is appended without inspection, so a backslash-quote
                    // pair does not end the string.
                    case InString :: tail  if ch == '\\' =>
                        val ch2 = sr.read()
                        if (ch2 == -1) {
                            Observable.now(Error(s"Unexpected end of input in string escape"))
                        }
                        else
                            loop(buf.append(ch.toChar).append(ch2.toChar), st)

                    case InString :: tail  if ch == '\"' => loop(buf.append(ch.toChar), tail)
                    case InString :: tail                => loop(buf.append(ch.toChar), st)

                    case _ => Observable.now(Error(s"Unexpected state: $st"))
                }
            }
            else
                loop(buf, st)
        }

        loop(buffer, state)

    /**
     * True only when the innermost state is InString.
     */
    def inString(state: List[State]): Boolean = state.headOption.contains(InString)
}
