/*
 * Wraps single-step processing chains for PDFs, images and i18n substitution behind typed Task
 * results. Each operation pairs a step builder, which names a step type and packs its parameters
 * as JSON, with run, which feeds the context JSON through the shared ChainRunner. Chain failures
 * become Left messages, and callers narrow the returned documents to the value they need.
 */
package ambience.ocr

import ambience.api.ChainRunner
import ambience.api.ChainRunner.{ChainStep, ChainStepType}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import io.circe.Json
import monix.eval.Task
import org.mongodb.scala.Document

object ETLRunner extends LoggingHelper2 {
  case class Context(id: String, user: User, json: Json)

  /**
   * Looked up from Elixir on first use, so the lookup happens only when a chain first runs.
   */
  lazy val runner: ChainRunner = Elixir.get[ChainRunner]

  def PDFToImage(cxt: Context, dpi: Int, pages: List[Int]): Task[Either[String, List[Document]]] =
    run(cxt, renderPDFToImage(dpi, pages))

  def PDFPageCount(cxt: Context): Task[Either[String, Int]] =
    for {
      docs <- run(cxt, getPDFMetadata())
    } yield docs match {
      case Left(value) => Left(value)
      // The count is read from the first result document.
      case Right(x :: _) =>
        x.get[org.bson.BsonInt32]("pageCount").fold[Either[String, Int]](Left("pageCount not found"))(
          c => Right(c.intValue())
        )
      // Reached when the chain succeeded but emitted no documents.
      case Right(_)      => Left("No result document found")
    }

  def cropImage(cxt: Context, selection: Selection): Task[Either[String, Document]] =
    for {
      docs <- run(cxt, cropImage(selection))
    } yield docs match {
      case Left(value) => Left(value)
      case Right(docs)   => docs.headOption.toRight("No result document found")
    }

  def substituteI18N(cxt: Context): Task[Either[String, Json]] = {
    val cur = cxt.json.hcursor
    // If either field is absent, the input JSON is returned unchanged and no chain runs.
    if (cur.downField("i18nCategory").focus.isEmpty || cur.downField("i18nLanguage").focus.isEmpty)
      Task.now(Right(cxt.json))
    else
      for {
        docs <- run(cxt, substituteI18N("i18nCategory", "i18nLanguage"))
      } yield docs match {
        case Left(value) => Left(value)
        case Right(docs)   =>
          docs.headOption.toRight("No result document found") match {
            case Left(value) => Left(value)
            case Right(doc)    => Util.docToJson(doc)
          }
      }
  }

  def run(cxt: Context, chainStep: ChainStep): Task[Either[String, List[Document]]] = {
    log.info(s"Running chainStep=$chainStep")
    // The input stream holds exactly one document, the context JSON rendered compactly, and every
    // emitted document is collected into the list.
    runner.runChain(cxt.user, "", List(chainStep), monix.reactive.Observable(Document(cxt.json.noSpaces))).toListL
      .map(Right(_): Either[String, List[Document]])
      .onErrorRecover {
        case ex =>
          log.warn(ex.getMessage)
          Left(ex.getMessage)
      }
  }

  def renderPDFToImage(dpi: Int, pages: List[Int]): ChainStep =
    ChainRunner.ChainStep(ChainStepType("pdf.RenderToImage"), Json.obj(
      "pages" -> Json.fromValues(pages.map(p => Json.fromInt(p))),
      "dpi" -> Json.fromInt(dpi)
    ))

  def getPDFMetadata(): ChainStep =
    ChainRunner.ChainStep(ChainStepType("pdf.GetMetadata"), Json.obj())

  /**
   * Each selection coordinate is converted with toInt before going into the step parameters.
   */
  def cropImage(sel: Selection): ChainStep =
    ChainRunner.ChainStep(ChainStepType("image.Crop"), Json.obj(
      "x" -> Json.fromInt(sel.x.toInt),
      "y" -> Json.fromInt(sel.y.toInt),
      "width" -> Json.fromInt(sel.width.toInt),
      "height" -> Json.fromInt(sel.height.toInt)
    ))

  /**
   * Takes the names of the JSON fields holding category and language, the same fields
   * substituteI18N(cxt) checks for before running.
   */
  def substituteI18N(categoryField: String, langField: String): ChainStep =
    ChainRunner.ChainStep(ChainStepType("structure.SubstituteI18N"), Json.obj(
      "categoryField" -> Json.fromString(categoryField),
      "languageField" -> Json.fromString(langField),
      "rootField" -> Json.fromString("")
    ))
}
