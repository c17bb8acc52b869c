/*
 * Parses XML carried in a record's "bytes" field, either binary or string, and emits one record
 * for each element that a configured XPath selects, with that element converted to BSON. build
 * reads the step's Info settings, with defaults filled in, and returns a flow; run passes each
 * incoming record through getXml and then getRecords. When parsing fails, a message is logged and
 * nothing is emitted for that record. The conversion recurses through buildBsonValue: a text-only
 * element becomes a string, and any other element becomes a document of its attributes, its
 * children and its joined text. The panel methods read and write the single root setting.
 */
package ambience.etl.xml

import ambience.etl._
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonBinary
import org.jaxen.dom.DOMXPath
import org.mongodb.scala.bson._
import org.w3c.dom.{Element, Node => XNode, Text => XText}
import org.xml.sax.InputSource

import java.io.{ByteArrayInputStream, StringReader}
import javax.xml.parsers.DocumentBuilderFactory
import scala.jdk.CollectionConverters._
import scala.util.Try

object XMLTreeReader extends PanelBuilder with LoggingHelper2 {

  /**
   * One factory is shared by every parse, and each parse takes its own DocumentBuilder from it.
   */
  val dbf: DocumentBuilderFactory = {
    val factory = DocumentBuilderFactory.newInstance()
    // Parsed input must not pull in external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory.setXIncludeAware(false)
    factory
  }

  val stepType: ETLStepType = ETLStepType("xml.TreeReader")

  final case class Info(root: String = "/*")
  val InfoJson: Json = Info().asJson

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    val info = json.as[Info].toOption.getOrElse(Info())
    val root = PanelItem.text("root", "Root", info.root)
    Task(Panel(List(root)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      // Replaces the step's whole JSON with the decoded Info, and a decode failure becomes a Left
      // carrying its message.
      results.as[Info].bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
    }

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val json = InfoJson.deepMerge(step.json)
    // A decode failure becomes a BuildError for this step; on success the flow is run, with the
    // context and Info already applied.
    json.as[Info].bimap(
      err => error(step, err),
      info => src => run(cxt)(info)(src)
    )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    from.flatMap { doc =>
      getXml(doc) match {
        case Right(xml) =>
          Observable.fromIterable(getRecords(info, doc, xml))
        case Left(msg) =>
          // After the message is logged, ignoreElements drops it so the stream emits nothing for
          // this record and then carries on.
          Observable.fromTask(cxt.logT(msg)).ignoreElements
      }
    }
  }

  def getXml(doc: ETLRecord): Either[LogMessage, org.w3c.dom.Document] =
    log.infoElapsedTime ("getXml called") {
      // This outer catch covers throws that happen outside the Try wrappers, such as from
      // newDocumentBuilder.
      try {
        doc.get[BsonValue]("bytes") match {
          case Some(bin: BsonBinary) =>
            val db = dbf.newDocumentBuilder()
            Try(db.parse(new InputSource(new ByteArrayInputStream(bin.getData)))).toEither.left.map(asLogMessage)
          case Some(s: BsonString) =>
            val db = dbf.newDocumentBuilder()
            Try(db.parse(new InputSource(new StringReader(s.getValue)))).toEither.left.map(asLogMessage)
          // Other BSON types give a Warn and a missing field gives an Info, so neither case stops
          // the stream.
          case Some(value) => Left(LogMessage.Warn("Unexpected data type in getXML: " + value.getClass))
          case None => Left(LogMessage.Info("No bytes available"))
        }
      }
      catch {case ex: Throwable => Left(LogMessage.ErrorEx("getXml: " + ex, ex))}
    }

  def asLogMessage(ex: Throwable): LogMessage = LogMessage.ErrorEx("Parsing failed: " + ex, ex)

  def getRecords(info: Info, doc: ETLRecord, xml: org.w3c.dom.Document): List[ETLRecord] = {
    val rootXPath = new DOMXPath(info.root)
    // The XPath is evaluated from the document element, and attribute or text matches are
    // discarded on the next line.
    val items = rootXPath.selectNodes(xml.getDocumentElement).asInstanceOf[java.util.List[XNode]].asScala.toList
    val elements = items.collect {case e: Element => e}
    // Each output keeps the input's other fields and adds one key named after the matched element,
    // so a matched <order> is stored under "order".
    val base = doc - "bytes"
    elements.map { e =>
      base.updated(e.getNodeName, buildDocument(e))
    }
  }

  def buildDocument(e: Element): ETLRecord = {
    buildBsonValue(e) match {
      // A text-only element converts to a string, so it is wrapped as {"Value": string} to keep
      // the record a document.
      case doc: BsonDocument => ETLRecord(doc)
      case x => ETLRecord(BsonDocument("Value" -> x))
    }
  }

  def buildBsonValue(e: Element): BsonValue = {
    getOptTextValue(e).getOrElse {
      getFullValue(e)
    }
  }

  def getFullValue(e: Element): BsonValue = {
    val attrMap = e.getAttributes
    val attrCount = attrMap.getLength
    val attrs = (0 until attrCount).map { i =>
      val attr = attrMap.item(i)
      attr.getNodeName -> BsonString(attr.getNodeValue)
    }

    val children = e.getChildNodes
    val count = children.getLength
    val pairs = (0 until count).flatMap { i =>
      children.item(i) match {
        case el: Element =>
          Some(el.getNodeName -> buildBsonValue(el))
        case t: XText =>
          // Whitespace-only text, such as indentation, is dropped; any other text is kept
          // untrimmed.
          opt(t.getNodeValue).map(s => "_text" -> BsonString(s))
        case _ => None
      }
    }

    val (text, remainder) = pairs.partition {case (k, _) => k == "_text"}
    val others = buildArrays(remainder)

    if (text.nonEmpty) {
      // Non-blank text runs are joined in document order and appended after the other keys, e.g.
      // "a", <b/>, "c" gives _text "ac".
      BsonDocument(attrs ++ others).append("_text", BsonString(text.map(_._2.asString().getValue).mkString("")))
    } else BsonDocument(attrs ++ others)
  }

  /**
   * Children that share a name are collected into an array in document order, so
   * <b>1</b><b>2</b><c>x</c> gives b: ["1","2"] and c: "x".
   */
  private def buildArrays(pairs: Seq[(String, BsonValue)]): Seq[(String, BsonValue)] = {
    pairs.groupBy(_._1).flatMap { case (key, values) =>
      values.toList match {
        case Nil => None
        case head :: Nil => Some(key -> head._2)
        case all => Some(key -> BsonArray.fromIterable(all.map(_._2)))
      }
    }.toSeq
  }

  // An element without attributes whose only child is a text node (type 3) becomes a plain string
  private def getOptTextValue(e: Element): Option[BsonString] = {
    val attrMap = e.getAttributes
    val attrCount = attrMap.getLength
    if (attrCount == 0) {
      val children = e.getChildNodes
      val count = children.getLength
      // An empty element such as <b/> has no children, so it falls through to getFullValue and
      // becomes an empty document.
      if (count == 1 && children.item(0).getNodeType == 3) {
        Some(BsonString(children.item(0).getNodeValue))
      }
      else None
    }
    else None
  }

  private def opt(s: String): Option[String] = if (s.trim.nonEmpty) Some(s) else None
}
