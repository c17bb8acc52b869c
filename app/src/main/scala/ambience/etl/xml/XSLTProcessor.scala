/*
 * Applies an XSLT stylesheet held in each record to the XML held in that record's "bytes" field,
 * and stores the transformed output as binary under a configured field. Step settings are an Info
 * merged over defaults: buildPanel and savePanel edit them, and build decodes them into a flow
 * whose run maps each record through runEach. runEach chains getXml, getXslt and getResult as
 * Eithers, so the first Left stops the chain and is sent to logRecord instead of producing an
 * output record. Both inputs are parsed by buildDocument from the shared factory dbf.
 */
package ambience.etl.xml

import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import scala.util.{Failure, Success, Try}
import cats.implicits.*
import javax.xml.parsers.DocumentBuilderFactory
import org.mongodb.scala.bson.{BsonBinary, BsonString, BsonValue}
import monix.reactive.Observable
import monix.eval.Task
import com.alvator.arch.{LogMessage, LoggingHelper2}

import javax.xml.transform.{ErrorListener, Transformer, TransformerException}
import ambience.panel.Panel
import ambience.bson.BsonETL
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}

object XSLTProcessor extends PanelBuilder with LoggingHelper2 {

  /**
   * Shared parser settings; each buildDocument call creates its own DocumentBuilder from this
   * factory. Namespace awareness lets the transformer recognise the xsl-namespaced elements of a
   * DOM stylesheet.
   */
  val dbf: DocumentBuilderFactory = {
    val f = DocumentBuilderFactory.newInstance()
    f.setNamespaceAware(true)
    // Do not resolve external entities or DTDs from the parsed documents
    f.setFeature("http://xml.org/sax/features/external-general-entities", false)
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    f.setXIncludeAware(false)
    f.setExpandEntityReferences(false)
    f
  }

  val stepType: ETLStepType = ETLStepType("xml.XSLTProcessor")

  /**
   * xsltField is the record path of the stylesheet and resultField the path the output is written
   * to; a key missing from the step JSON keeps the default shown here.
   */
  final case class Info(
      xsltField:          String = "",
      resultField:        String = "",
      indent:             Boolean = true,
      omitXmlDeclaration: Boolean = false
  )

  /**
   * Defaults used as the base for deepMerge, so a step JSON of {"indent": false} decodes to empty
   * field paths, indent false and omitXmlDeclaration false.
   */
  val InfoJson: Json = Info().asJson

  // $COVERAGE-OFF$ Panel related
  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {

    // A step JSON that fails to decode falls back to Info() so the panel still opens with default
    // values.
    val json =
      InfoJson.deepMerge(step.json)
    val info =
      json
        .as[Info]
        .toOption
        .getOrElse(Info())

    val xsltField =
      PanelItem.text("xsltField", "XSLT Field", info.xsltField)
    val resultField =
      PanelItem.text("resultField", "Result Field", info.resultField)
    val indentField =
      PanelItem.checkbox("indent", "Indent", info.indent)
    val omitXml =
      PanelItem.checkbox("omitXmlDeclaration", "Omit XML Prefix", info.omitXmlDeclaration)

    Task(Panel(List(xsltField, resultField, indentField, omitXml)))
  }

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json =
        // On success the step is saved with the re-encoded Info, so its JSON always carries all
        // four keys; a decode failure returns only the decoder's message.
        InfoJson.deepMerge(results)
      json
        .as[Info]
        .bimap(
          err => err.message,
          info => step.copy(json = info.asJson)
        )
    }

  // $COVERAGE-ON$

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {

    // Decoding happens once at build time; the resulting Info is captured by the returned flow and
    // reused for every record.
    val json =
      InfoJson.deepMerge(step.json)

    json
      .as[Info]
      .bimap(
        err => error(step, err),
        info => (from: Observable[ETLRecord]) => run(cxt)(info)(from)
      )
  }

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    StepContext.withStepContext(cxt, stepType.id): stepCxt =>
      // mapEval runs one record's Task at a time, so records stay in input order.
      from.mapEval(doc => runEach(stepCxt, info)(doc))

  def runEach(stepCxt: StepContext, info: Info)(doc: ETLRecord): Task[ETLRecord] = {

    val ret =
      for {
        xml    <- getXml(stepCxt, doc)
        xslt   <- getXslt(stepCxt, info, doc)
        result <- getResult(stepCxt, info, xml, xslt)
        // BsonETL.put returns the record directly, so it is wrapped in Right to fit the Either
        // comprehension.
        out    <- Right(BsonETL.put(doc, info.resultField, result))
      } yield out

    // A Left carries the log message; the Task returned by logRecord supplies the record emitted
    // in place of a transformed one.
    ret match {
      case Right(out) => Task(out)
      case Left(msg)  => stepCxt.cxt.logRecord(doc, msg)
    }
  }

  final case class XMLDoc(value: org.w3c.dom.Document)

  /**
   * The source XML always comes from the fixed "bytes" field, not from Info. Binary values are
   * parsed as a byte stream and strings as characters; any other type or a missing field gives a
   * Warn, and a thrown exception becomes an ErrorEx.
   */
  def getXml(stepCxt: StepContext, doc: ETLRecord): Either[LogMessage, XMLDoc] =
    try {
      doc.get[BsonValue]("bytes") match {
        case (Some(bin: BsonBinary)) =>
          stepCxt.log(LogMessage.Debug(s"getXml - binary mode"))
          buildDocument(
            "Xml",
            new org.xml.sax.InputSource(
              new java.io.ByteArrayInputStream(bin.getData)
            )
          ).map(XMLDoc.apply)

        case (Some(s: BsonString)) =>
          stepCxt.log(LogMessage.Debug(s"getXml - string mode"))
          buildDocument(
            "Xml",
            new org.xml.sax.InputSource(
              new java.io.StringReader(s.getValue)
            )
          ).map(XMLDoc.apply)

        case Some(x) =>
          LogMessage.Warn(s"Unexpected data type in getXML: ${x.getClass}").asLeft

        case None =>
          LogMessage.Warn("No bytes available").asLeft
      }
    } catch {
      case ex: Throwable => LogMessage.ErrorEx(s"getXml: $ex", ex).asLeft
    }

  final case class XSLTDoc(value: org.w3c.dom.Document)

  /**
   * Same type handling as getXml, but the stylesheet is looked up at the path in info.xsltField.
   */
  def getXslt(stepCxt: StepContext, info: Info, doc: ETLRecord): Either[LogMessage, XSLTDoc] =
    try {
      BsonETL.get(doc, info.xsltField) match {
        case (Some(bin: BsonBinary)) =>
          stepCxt.log(LogMessage.Debug(s"getXslt - binary mode"))
          buildDocument(
            "Xslt",
            new org.xml.sax.InputSource(
              new java.io.ByteArrayInputStream(bin.getData)
            )
          ).map(XSLTDoc.apply)

        case (Some(s: BsonString)) =>
          stepCxt.log(LogMessage.Debug(s"getXslt - string mode"))
          buildDocument(
            "Xslt",
            new org.xml.sax.InputSource(
              new java.io.StringReader(s.getValue)
            )
          ).map(XSLTDoc.apply)

        case Some(x) =>
          LogMessage.Warn(s"Unexpected data type in getXslt: ${x.getClass}").asLeft

        case None =>
          LogMessage.Warn("No xslt bytes available").asLeft
      }
    } catch {
      case ex: Throwable => LogMessage.ErrorEx(s"getXslt: $ex", ex).asLeft
    }

  def buildDocument(docType: String, is: org.xml.sax.InputSource): Either[LogMessage, org.w3c.dom.Document] = {
    // A new DocumentBuilder per call, since builders are not thread-safe while the factory is
    // shared across records.
    val db = dbf.newDocumentBuilder()

    Try {
      db.parse(is)
    } match {
      case Success(doc) => doc.asRight
      // docType only labels the message, e.g. "Can't read Xslt: ..." for a malformed stylesheet.
      case Failure(ex)  => LogMessage.Error(s"Can't read $docType: $ex").asLeft
    }
  }

  def getResult(stepCxt: StepContext, info: Info, xml: XMLDoc, xslt: XSLTDoc): Either[LogMessage, BsonValue] =
    try {
      import javax.xml.XMLConstants
      import javax.xml.transform.TransformerFactory
      import javax.xml.transform.sax.SAXTransformerFactory
      import javax.xml.transform.OutputKeys.*
      import javax.xml.transform.stream.StreamResult
      import javax.xml.transform.dom.DOMSource
      import org.apache.commons.io.output.ByteArrayOutputStream

      // A fresh factory per record, so the listener and settings below apply only to this
      // transform.
      val factory = TransformerFactory.newInstance()
      factory match {
        // Checked before the type match: a factory without the SAX feature is rejected even if it
        // is a SAXTransformerFactory.
        case _ if !factory.getFeature(SAXTransformerFactory.FEATURE) =>
          LogMessage.Warn("No XSLT Transformer available").asLeft

        case stf: SAXTransformerFactory =>
          stepCxt.log(LogMessage.Debug(s"Transformer: ${stf.getClass.getName}"))
          stf.setErrorListener(new MyErrorListener(stepCxt))
          stf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
          // Wrapped in Try so a factory that does not support these attributes still goes on to
          // build the transformer.
          Try(stf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""))
          Try(stf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, ""))
          val t: Transformer = stf.newTransformer(new DOMSource(xslt.value))
          if (info.indent) {
            t.setOutputProperty(INDENT, "yes")
            // Extra Xalan-style property giving two spaces per indent level; it is set only when
            // indent is enabled.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
          }
          if (info.omitXmlDeclaration)
            t.setOutputProperty(OMIT_XML_DECLARATION, "yes")
          val os = new ByteArrayOutputStream()
          // Output goes to an in-memory stream and is stored as BsonBinary whatever output method
          // the stylesheet declares.
          t.transform(new DOMSource(xml.value), new StreamResult(os))
          org.mongodb.scala.bson
            .BsonBinary(os.toByteArray)
            .asRight

        // Reached when the SAX feature is reported but the factory is not a SAXTransformerFactory
        // instance.
        case f =>
          LogMessage.Warn(s"XSLT Factory $f cannot be configured").asLeft
      }
    } catch {
      // Exceptions from compiling the stylesheet in newTransformer or from transform are turned
      // into an Error message here.
      case ex: Throwable => LogMessage.Error(s"XSLT Transform error: $ex").asLeft
    }

  /**
   * Each callback only logs to the step context and returns without throwing, so it does not
   * itself stop a transform.
   */
  class MyErrorListener(stepCxt: StepContext) extends ErrorListener {

    override def warning(e: TransformerException): Unit =
      stepCxt.log(LogMessage.Warn(s"TransformError: $e"))

    override def error(e: TransformerException): Unit =
      stepCxt.log(LogMessage.Error(s"TransformError: $e"))

    override def fatalError(e: TransformerException): Unit =
      stepCxt.log(LogMessage.Error(s"TransformError: $e"))

  } // MyErrorListener

} // XSLTProcessor
