package com.alvator.data2.datasource.text

import scala.util.Try
import com.alvator.data2.IDataSource
import com.alvator.data2.Data2Constants.NS_DATASOURCE
import com.alvator.data2.DataSourceManager
import com.alvator.data2.DataException
import com.alvator.data2.datasource.DataSourceDefinition
import com.alvator.jdom.Element

object TextDefinition {
  val SKIP_FIRST_ROW = "skip-first-row"
  val SKIP_LINES = "skip-lines"
  val ENCODING = "encoding"
  val PATTERN = "pattern"
  val START_PATTERN = "start-pattern"
  val STOP_PATTERN = "stop-pattern"
  val URL = "url"
  val DELIMITER = "delimiter"
  val QUALIFIER = "qualifier"
  val COLUMN = "column"
  val WIDTH = "width"
  val AUTH_MODE = "auth-mode"
  val AUTH_USER = "auth-user"
  val AUTH_PASSWORD = "auth-password"

  val TYPE_REGEXP = "reg-exp"
  val TYPE_DELIMITED = "delimited"
  val TYPE_FIXED_WIDTH = "fixed-width"

  val TEST_MODE = "test-mode"

  // Maps the keywords "none", "tab" and "space" to their characters, otherwise the first character
  def getChar(s: String) =
    s match {
      case "none" => '\u0000'
      case "tab" => '\t'
      case "space" => ' '
      case s: String if s.length > 0 => s.charAt(0)
      case _ => '\u0000'
    }

  def normalizeText(ch: Char) =
    ch match {
      case '\u0000' => "none"
      case '\t' => "tab"
      case ' ' => "space"
      case c => String.valueOf(c)
    }
}

class TextDefinition extends DataSourceDefinition {
  import com.alvator.data2.datasource.DataSourceDefinition._
  import TextDefinition._
  import scala.jdk.CollectionConverters._

  override def getDataSource(dsm: DataSourceManager, e: Element): IDataSource =
    e.getName match {
      case "datasource" if e.getNamespace == NS_DATASOURCE =>
        val name = e.getAttributeValue("name")

        val schema = {
          val eschema = e.getChild("schema", NS_DATASOURCE)
          if (eschema == null)
            throw new DataException("Can't load schema")
          loadSchema(eschema)
        }

        val dataDef = {
          val text = e.getChild("text", NS_DATASOURCE)
          if (text == null)
            throw new DataException("Can't load text element")
          val delimited = text.getChild(TYPE_DELIMITED, NS_DATASOURCE)
          val regexp = text.getChild(TYPE_REGEXP, NS_DATASOURCE)
          val fixed = text.getChild(TYPE_FIXED_WIDTH, NS_DATASOURCE)
          if (delimited != null) {
            val sep = getChar(delimited.getAttributeValue(DELIMITER))
            val qualifier = getChar(delimited.getAttributeValue(QUALIFIER))
            new SeparatedTextDataDefinition(sep, qualifier)
          } else if (regexp != null) {
            RegExpTextDataDefinition(
              regexp.getAttributeValue(PATTERN),
              regexp.getAttributeValue(START_PATTERN),
              regexp.getAttributeValue(STOP_PATTERN)
            )
          } else if (fixed != null) {
            val columns = fixed.getChildren(COLUMN, NS_DATASOURCE).asInstanceOf[java.util.List[Element]].asScala
            FixedWidthTextDataDefinition(
              columns.map(col => Integer.parseInt(col.getAttributeValue(WIDTH))).toList
            )
          } else {
            throw new DataException("Unknown text definition type")
          }
        }

        val spec = {
          val text = e.getChild("text", NS_DATASOURCE)
          TextDataSource.Spec(
            name                = name,
            description         = e.getAttributeValue("description"),
            url                 = text.getAttributeValue(URL),
            authMode            = text.getAttributeValue(AUTH_MODE),
            authUser            = Option(text.getAttributeValue(AUTH_USER)).getOrElse(""),
            authPassword        = Option(text.getAttributeValue(AUTH_PASSWORD)).getOrElse(""),
            encoding            = text.getAttributeValue(ENCODING),
            skipLines           = Try { Integer.parseInt(text.getAttributeValue(SKIP_LINES)) }.getOrElse(0),
            firstLineHeader     = "Yes" == text.getAttributeValue(SKIP_FIRST_ROW),
            dataDef
          )
        }

        val src = new TextDataSource(schema, spec)

        src.setSecurity(loadSecurity(e))

        src

      case _ =>
      throw new IllegalArgumentException(
        "Element " + e.getName + " is not a ds:datasource"
      )
    }

  override def setDataSource(ids: IDataSource): Element = {
    ids match {
      case src: TextDataSource => setDataSource(src)
      case _ => throw new IllegalArgumentException("Not a TextDataSource")
    }
  }

  def setDataSource(src: TextDataSource): Element = {
    val datasource = defineDataSource(src)

    saveSchema(src.getSchema, datasource)

    saveSecurity(src.getSecurity, datasource)

    val text = new Element("text", NS_DATASOURCE)
    setAttribute(text, ENCODING, src.spec.encoding)
    setAttribute(text, SKIP_FIRST_ROW, src.spec.firstLineHeader)
    setAttribute(text, SKIP_LINES, src.spec.skipLines)
    setAttribute(text, URL, src.spec.url)
    setAttribute(text, AUTH_MODE, src.spec.authMode)
    setAttribute(text, AUTH_USER, src.spec.authUser)
    setAttribute(text, AUTH_PASSWORD, src.spec.authPassword)

    src.spec.dataDef match {
      case redef: RegExpTextDataDefinition =>
        val regexp = new Element(TYPE_REGEXP, NS_DATASOURCE)
        setAttribute(regexp, PATTERN, redef.patternString)
        setAttribute(regexp, START_PATTERN, redef.startPatternString)
        setAttribute(regexp, STOP_PATTERN, redef.stopPatternString)
        text.addContent(regexp)
      case sdef: SeparatedTextDataDefinition =>
        val delimited = new Element(TYPE_DELIMITED, NS_DATASOURCE)
        delimited.setAttribute(DELIMITER, normalizeText(sdef.sep))
        delimited.setAttribute(QUALIFIER, normalizeText(sdef.qualifier))
        text.addContent(delimited)
      case fdef: FixedWidthTextDataDefinition =>
        val fixed = new Element(TYPE_FIXED_WIDTH, NS_DATASOURCE)
        fdef.getWidths().foreach { w =>
          val col = new Element(COLUMN, NS_DATASOURCE)
          col.setAttribute(WIDTH, Integer.toString(w))
          fixed.addContent(col)
        }
        text.addContent(fixed)
      case _ =>
    }

    datasource.addContent(text)

    datasource
  }
}
