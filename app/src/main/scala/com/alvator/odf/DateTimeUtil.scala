package com.alvator.odf

import com.alvator.arch.util.DateTimeTokenizer
import com.alvator.arch.util.DateTimeTokenizer.Token
import com.alvator.arch.util.DateTimeTokenizer.TokenType._

import scala.xml.Node

object DateTimeUtil {

  import DateTimeTokenizer._
  
  def forPattern(s: String): List[Node] = tokenize(s).map(buildNode(_))
  
  def buildNode(tok: Token): Node = {
    tok.tokType match {
      case Year => year(tok.length > 2)
      case Month => month(tok.length == 2 || tok.length == 4, tok.length > 2)
      case Day => day(tok.length >= 2)
      case Hours => hours(tok.length >= 2)
      case Minutes => minutes(tok.length >= 2)
      case Seconds => seconds(tok.length >= 2)
      case Text => text(tok.token)
      case AmPm => amPm()
      case DayOfWeek => dayOfWeek(tok.length > 2)
      case WeekOfYear => weekOfYear(tok.length >= 2)
      case TokenType(err) => throw new RuntimeException("Unknown token type: " + err);
    }
  }
  
  def year(long: Boolean): Node = {
    if (long) {
      <number:year number:style="long"/>
    } else {
      <number:year/>
    }
  }

  def month(long: Boolean, text: Boolean): Node = {
    if (long) {
      <number:month number:textual={text.toString} number:style="long"/>
    } else {
      <number:month number:textual={text.toString}/>        
    }
  }
  
  def dayOfWeek(long: Boolean): Node = {
    if (long) {
      <number:day-of-week number:style="long"/>
    } else {
      <number:day-of-week/>
    }
  }
  
  def day(long: Boolean): Node = {
    if (long) {
      <number:day number:style="long"/>
    } else {
      <number:day/>
    }
  }
  
  def quarter(long: Boolean): Node = {
    if (long) {
      <number:quarter number:style="long"/>
    } else {
      <number:quarter/>
    }
  }
  
  def weekOfYear(long: Boolean): Node = {
    if (long) {
      <number:week-of-year number:style="long"/>
    } else {
      <number:week-of-year/>
    }
  }
  
  def hours(long: Boolean): Node = {
    if (long) {
      <number:hours number:style="long"/>
    } else {
      <number:hours/>
    }
  }
  
  def minutes(long: Boolean): Node = {
    if (long) {
      <number:minutes number:style="long"/>
    } else {
      <number:minutes/>
    }
  }
  
  def seconds(long: Boolean): Node = {
    if (long) {
      <number:seconds number:style="long"/>
    } else {
      <number:seconds/>
    }
  }
  
  def amPm(): Node = <number:am-pm/>
  
  def text(s: String): Node = <number:text>{s}</number:text>
}
