/*
 * Turns ETL records that carry XML in their "bytes" field into one output record for each node
 * matched by a root XPath, extended with values taken by per-field XPaths. The step's JSON decodes
 * into Info. build decodes it and hands back run as the flow, while buildPanel and savePanel show
 * and store the same Info through the server UI. Records whose XML cannot be read produce nothing.
 */
package ambience.etl.xml

import cats.implicits.*
import monix.eval.Task
import monix.reactive.Observable
import org.bson.{BsonBinary, BsonString, BsonValue}
import org.w3c.dom.{Document, Node}
import org.xml.sax.InputSource
import org.jaxen.dom.DOMXPath
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.*
import io.circe.generic.auto.*
import io.circe.syntax.*
import javax.xml.parsers.DocumentBuilderFactory
import java.io.{ByteArrayInputStream, StringReader}
import scala.jdk.CollectionConverters.*
import scala.util.Try
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.panel.Panel

object XMLReader extends PanelBuilder with LoggingHelper2:
  // External entities and DTDs are not resolved, so parsed XML cannot reach files or the network
  val dbf: DocumentBuilderFactory =
    val factory = DocumentBuilderFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory.setXIncludeAware(false)
    factory

  val stepType: ETLStepType = ETLStepType("xml.Reader")

  final case class Info(
    roots: String = "/*",
    fields: List[InfoField] = Nil
  )

  final case class InfoField(
    name: String = "",
    xpath: String = ""
  )

  override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] =
    val info: Info = step.json.as[Info].toOption.getOrElse(Info())
    val roots = PanelItem.text("roots", "Roots", info.roots)
    val blank = Panel(
      List(
        PanelItem.text("name", "Name", ""),
        PanelItem.text("xpath", "XPath", "")
      )
    )
    // Each saved field is passed back as JSON, so the multi item shows one row per InfoField, with
    // blank as the row template.
    val multiPanel = PanelItem.multi("fields", "Extractors", blank, info.fields.map(_.asJson))
    Task(
      Panel(
        List(
          roots,
          multiPanel
        )
      )
    )

  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task:
      // A decode failure becomes a Left holding circe's message, and the step is left unchanged.
      results
        .as[Info]
        .bimap(
          _.message,
          info => step.copy(json = info.asJson)
        )

  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] =
    def performBuild(info: Info): Observable[ETLRecord] => Observable[ETLRecord] = run(cxt)(info)

    // A config error is turned into a BuildError through error(step, _). On success, run is
    // partially applied with cxt and info to give the flow.
    step.json
      .as[Info]
      .bimap(
        error(step, _),
        performBuild
      )
  end build

  def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // flatMap lets each input record expand to zero or more outputs.
    from.flatMap: doc =>
      getXml(doc) match
        case None =>
          Observable.empty
        case Some(xml) =>
          getRecords(cxt, info, doc, xml)
  end run

  def getXml(doc: ETLRecord): Option[Document] =
    log.infoElapsedTime("getXml called"):
      // Parse failures become None through Try, and other throwables are caught below, so a bad
      // payload is skipped instead of failing the stream.
      try
        doc.get[BsonValue]("bytes") match
          case Some(bytes: BsonBinary) =>
            log.info("getXml with binary")
            // A fresh builder is made per call because DocumentBuilder instances are not
            // thread-safe.
            val db = dbf.newDocumentBuilder
            log.info(s"got document builder $db")
            Try:
              db.parse(new InputSource(new ByteArrayInputStream(bytes.getData)))
            .toOption
          case Some(str: BsonString) =>
            log.info("getXml with string")
            val db = dbf.newDocumentBuilder
            log.info(s"got document builder $db")
            Try:
              db.parse(new InputSource(new StringReader(str.getValue)))
            .toOption
          case Some(other) =>
            log.warn(s"Unexpected data type in getXML: ${other.getClass}")
            None
          case None =>
            log.info("No bytes available")
            None
      catch case ex: Throwable =>
        log.error(s"getXml: $ex", ex)
        None
  end getXml

  def getRecords(cxt: Builder.Context, info: Info, doc: ETLRecord, xml: Document): Observable[ETLRecord] =
    // The XPaths are compiled once per document, so an invalid expression throws here.
    val rootXPath = new DOMXPath(info.roots)
    val colProcessors: List[ColProcessor] =
      info.fields.map(f => new ColProcessor(f.name, new DOMXPath(f.xpath)))
    for
      // All root matches are collected first so their count can be logged before any record is
      // emitted.
      items <- Observable(rootXPath.selectNodes(xml.getDocumentElement).iterator.asScala.toList)
      _ <- Observable.fromTask(cxt.logT(LogMessage.Info("got " + items.size + " roots")))
      item <- Observable.fromIterable(items)
      ret <- Observable:
        item match
          // With roots "/a/b" matching two b elements, two records result: each is the input
          // record plus whatever each ColProcessor yields for that node. A non-Node match passes
          // the input record through unchanged.
          case node: Node => doc ++ ETLRecord(colProcessors.flatMap(_(node)))
          case _ => doc
    yield ret
  end getRecords
end XMLReader
