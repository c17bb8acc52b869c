/*
 * Turns an uploaded attachment into page images saved in a BinaryStore temporary location and
 * returns one ImageInfo per stored page. The entry point is store(hostCxt, info, pageCount,
 * pages): it resolves the location, builds a Context, then branches on the file name. A PDF is
 * read as JSON, the chosen pages are rendered by PDFToImage, and each PNG is saved. Any other file
 * has its raw bytes saved as a single image at page 0. Failures travel as Left strings inside
 * Task.
 */
package ambience.ocr

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{ContentId, Location, LocationId}
import ambience.module.UserDB.User
import ambience.ocr.ETLRunner.PDFToImage
import ambience.ocr.host.OCRHostContext
import cats.data.{EitherT, OptionT}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.{ARM, Elixir}
import io.circe.Json
import monix.eval.Task
import org.apache.pdfbox.Loader
import org.bson.BsonBinary
import org.mongodb.scala.bson.collection.immutable.Document
import scala.util.Try

//  $COVERAGE-OFF$
object PagedImageHelper extends LoggingHelper2 {
  import Lenses.{ImageId => _, PageIdx => _, UploadId => _, I18NLanguage => _, _}

  /**
   * Carries what one storing run needs; pages holds 0-based page indexes, and the same values
   * become the stored PageIdx.
   */
  final case class Context(
    user: User,
    location: Location,
    info: AttachmentInfo,
    dpi: Int,
    pageCount: Int,
    pages: List[Int]
  )

  /**
   * A name that does not end in ".pdf" always counts as one page without reading data.
   */
  def getPageCount(name: String, data: Array[Byte]): Either[String, Int] =
    if (isPDF(name)) getPDFPageCount(data) else Right(1)

  def storePDFImages(cxt: Context): Task[Either[String, List[ImageInfo]]] = {
    (for {
      json     <- EitherT( getAsJSON(cxt.info) )

      // The 0-based pages are shifted for PDFToImage, so List(0, 2) asks it for pages 1 and 3.
      imageDocs <- EitherT( PDFToImage( ETLRunner.Context("dummy-id", cxt.user, json), cxt.dpi, cxt.pages.map(_ + 1)) ) // only PDFToImage uses 1-based indexes

      // zip pairs rendered documents with the original 0-based indexes by position and stops at
      // the shorter list.
      imageRefs <- EitherT( storeImages(cxt, imageDocs zip cxt.pages) )
    } yield imageRefs).value
  }

  /**
   * Builds one save Task per pair and runs them in order; if any save fails, the whole result is a
   * Left joining every failed page, otherwise the images sorted by pageIdx.
   */
  def storeImages(cxt: Context, docIdxPair: List[(Document, Int)]):  Task[Either[String, List[ImageInfo]]] = {
    log.info(s"storing ${docIdxPair.size} images to BinaryStore")

    val tasks = docIdxPair.map { pair =>
      val (doc, idx) = (pair._1, pair._2)
      val pageIdx = PageIdx(idx)

      // Rendered documents must carry a BsonBinary "bytes" field; a missing one becomes that
      // page's error.
      doc.get[BsonBinary]("bytes") match {
        case Some(bytes) => storeImageBytes(cxt.location, bytes.getData, pageIdx, "image/png", fromPDF = true)
        case None        => Task.now(Left(s"no bytes found for image pageIdx=${pageIdx}"))
      }
    }

    Task.sequence(tasks).map { res =>
      val errors = res.collect { case Left(msg) => msg }
      if (errors.nonEmpty) {
        errors.foreach(log.error(_))
        Left(s"Error storing image pages=${errors.mkString(",")} to BinaryStore")
      } else {
        Right(res.collect { case Right(imageInfo) => imageInfo }.sortBy(_.pageIdx.value))
      }
    }
  }

  /**
   * The page index and MIME type are stored as JSON metadata; a failed save reports only
   * pageIdx.toString, which storeImages joins into its message.
   */
  def storeImageBytes(loc: Location, bytes: Array[Byte], pageIdx: PageIdx, mimeType: String, fromPDF: Boolean):  Task[Either[String, ImageInfo]] = {
    val metadata = Json.obj("pageIdx" -> Json.fromInt(pageIdx.value), "mimeType" -> Json.fromString(mimeType))

    BinaryStoreHelper.save(loc, metadata, bytes).map {
      case Some(uuid) => Right(ImageInfo(ImageId(uuid), pageIdx, fromPDF))
      case None       => Left(pageIdx.toString)
    }
  }

  private def getPDFPageCount(data: Array[Byte]): Either[String, Int] =
    // ARM manages the loaded document so it is released once the page count is read.
    Try { ARM.run { arm =>
      arm.manage(Loader.loadPDF(data)).getNumberOfPages
    }}.toEither.left.map(_.getMessage)

  def store(cxt: OCRHostContext,
            info: AttachmentInfo,
            pageCount: Int,
            pageIdx: PageIdx,
            existing: List[PageIdx] = Nil):  Task[Either[String, List[ImageInfo]]] = {
    // Exceptions thrown while choosing pages or building the Task become Left(message) rather than
    // escaping.
    Try {
      // PageLoadCalculator decides which 0-based pages to render from the requested page and those
      // already stored.
      val ps = PageLoadCalculator.getPagesToLoad(pageCount, pageIdx, existing)
      for {
        res <- store(cxt, info, pageCount, ps)
      } yield res match {
        case Left(msg) => Left(msg)
        case Right(piList) => Right(piList)
      }
    }.toEither match {
      case Left(ex)   => Task.now(Left(ex.getMessage))
      case Right(res) => res
    }
  }

  /**
   * Loads the whole attachment and saves it unchanged as page 0.
   */
  def storeImage(cxt: Context, mimeType: String, fromPDF: Boolean): Task[Either[String, ImageInfo]] =
    EitherT( getBytes(cxt.info) ).flatMap  { bytes =>
      EitherT( storeImageBytes(cxt.location, bytes, PageIdx(0), mimeType, fromPDF) ).map  { cbytes => cbytes }
    }.value

  def store(hostCxt: OCRHostContext,
            info: AttachmentInfo,
            pageCount: Int,
            pages: List[Int]):  Task[Either[String, List[ImageInfo]]] = {
    val elixir = Elixir.get[BinaryStore]
    // The temp location id comes from the host context; an unknown id yields a Left, and nothing
    // is stored.
    elixir.location(hostCxt.ocrHolder.tempLocationId).flatMap { locOpt =>
      locOpt match {
        case Some(loc) => {
          val cxt = Context(hostCxt.user, loc, info, hostCxt.dpi, pageCount, pages)

          if (isPDF(info.name)) {
            log.info(s"storing pdf images from ${info.name}")
            storePDFImages(cxt)
          }
          else {
            log.info(s"storing image ${info.name}")
            storeImage(cxt, Util.getMimeType(info.name), false).map { resp => resp match {
              case Left(err)    => Left(err)
              case Right(image) => Right(List(image))
              }
            }
          }
        }
        case None => Task.now(Left(s"BinaryStore not found: ${hostCxt.ocrHolder.tempLocationId}"))
      }
    }
  }

  /**
   * The suffix check is case-sensitive, so "scan.PDF" is treated as an image.
   */
  def isPDF(name: String): Boolean = name.endsWith(".pdf")

  /**
   * Any missing step (content, filename, MIME type, or a failed conversion) collapses to the same
   * "Document not found" error.
   */
  def getAsJSON(info: AttachmentInfo):  Task[Either[String, Json]] =
    {
      (for {
        content  <- OptionT( BinaryStoreHelper.getContent(LocationId(info.store), ContentId(info.uuid)) )
        bytes    <- OptionT( getBytes(content) )

        filename <- OptionT( Task.now(Filename.getOption(content.metadata)) )
        mimeType <- OptionT( Task.now(MimeType.getOption(content.metadata)) )

        json     <- OptionT( Task.now(Util.docToJson(Util.buildDocument(filename, mimeType, bytes)).toOption) )
      } yield json).value
    }.map { optJson => optJson match {
      case Some(json) => Right(json)
      case None       => Left(s"Document not found with id=${info.uuid}")
      }
    }

  def getBytes(info: AttachmentInfo):  Task[Either[String, Array[Byte]]] =
    (for {
      content <- OptionT( BinaryStoreHelper.getContent(LocationId(info.store), ContentId(info.uuid)) )
      bytes   <- OptionT( getBytes(content) )
    } yield bytes).value.map { optBytes => optBytes match {
      case Some(bytes) => Right(bytes)
      case None        => Left(s"Document not found with id=${info.uuid}")
    }}

  /**
   * Folds the byte stream chunks into one array; an empty stream gives Some of an empty array, so
   * this never returns None.
   */
  def getBytes(content: BinaryStore.Content):  Task[Option[Array[Byte]]] =
    content.bytes.observable.foldLeftL(Array.emptyByteArray){ (bytes1: Array[Byte], bytes2: Array[Byte]) =>
      Array.concat(bytes1, bytes2)
    }.map { bytes => Some(bytes) }
}
//  $COVERAGE-ON$
